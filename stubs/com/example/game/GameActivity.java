package com.example.game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the game's main activity, the one the manifest meta-data real_activity names.
 * The game is a host program that ships this code and is not rebuilt here: this screen only
 * shows that the game was entered.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("游戏运行中 (the game is running)");
        setContentView(text);
    }
}

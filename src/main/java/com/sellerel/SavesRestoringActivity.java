/*
 * Loading screen shown before the game, which hands off to the activity named by the
 * "real_activity" meta-data. onCreate builds the views in code, then checks the "notfirst" flag.
 * If the flag is set, it enters the game at once; otherwise it starts extraction through the
 * singleton and updates the text and bar from the callbacks. Both the success and failure
 * callbacks store notfirst=true and then enter the game, so after either outcome later launches
 * skip extraction.
 */
package com.sellerel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 用来解压Assets中的存档文件
 *
 */

public class SavesRestoringActivity extends Activity {


    private static final String TAG = "SaveRestoringActivity";


    /**
     * Range 0 to 100, matching the percent the handler delivers.
     */
    ProgressBar mProgress;
    TextView message;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before extraction starts, so the views already exist when the first callback
        // arrives.
        initLayout();

        SharedPreferences preferences = getSharedPreferences("savegame", Context.MODE_PRIVATE);
        boolean notfirst = preferences.getBoolean("notfirst", false);

        // The business class repeats this check, so this branch only avoids showing the loading
        // work.
        if (notfirst) {
            entryRealGame();
        } else {
            DecompressionDatapackBusiness.getInstance().decompresssionDatapack(this, new DecompressionListener() {
                @Override
                public void DecompressionStart() {
                    if (message != null)
                        message.setText("数据包解压开始...");

                }

                @Override
                public void DecompressionFail(String err) {

                    // commit() writes synchronously and returns whether the write succeeded, which
                    // the next line logs.
                    boolean succ = getSharedPreferences("savegame", Context.MODE_PRIVATE).edit().putBoolean("notfirst", true).commit();
                    Log.e("SavesRes", "changeSuccs" + succ);


                    if (message != null)
                        message.setText("数据包解压成功！准备进入游戏");
                    // On failure, the same message as success is shown and the game starts.
                    entryRealGame();
                }



                @Override
                public void DecompressionSuccess() {
                    // The flag is stored before navigating away, so a relaunch goes straight to
                    // the game.
                    boolean succ = getSharedPreferences("savegame", Context.MODE_PRIVATE).edit().putBoolean("notfirst", true).commit();
                    Log.e("SavesRes", "changeSuccs" + succ);

                    if (message != null)
                        message.setText("数据包解压成功！准备进入游戏");
                    entryRealGame();
                }

                @Override
                public void DecompressionProgress(int progress,String mess) {
                    if (message != null)
                        message.setText("数据包"+mess + "加载中..  当前进度：" + progress + "%");
                    if (mProgress != null)
                        mProgress.setProgress(progress);
                }
            });
        }
    }

    /**
     * 进入正式游戏
     */
    private void entryRealGame() {


        try {
            // Reads the application's meta-data entry "real_activity" as a class name in this
            // package. If the bundle or the entry is absent, the null leads to an exception, and
            // the catch only closes this screen.
            String targeAct = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("real_activity");
            Intent intent = new Intent();
            ComponentName cm = new ComponentName(getPackageName(), targeAct);
            intent.setComponent(cm);
            startActivity(intent);
            // Finishing removes the loading screen, so Back from the game does not return here.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Builds a black full-screen root holding a centred column with a title, the status text and
     * the progress bar.
     */
    private void initLayout() {
        LinearLayout root = new LinearLayout(this);

        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);

        LinearLayout ly_data = new LinearLayout(this);
        ly_data.setPadding(10, 10, 10, 10);
        ly_data.setOrientation(LinearLayout.VERTICAL);
        TextView tv_data = new TextView(this);
        tv_data.setTextSize(14);
        tv_data.setTextColor(Color.WHITE);
        tv_data.setText("数据包解压中，请耐心等候");
        // The horizontal style is needed for a determinate bar that shows setProgress values.
        mProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        mProgress.setMax(100);

        message = new TextView(this);
        message.setTextSize(12);
        message.setText("数据包加载中...");
        message.setTextColor(Color.WHITE);
        ly_data.addView(tv_data, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ly_data.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ly_data.addView(mProgress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


        root.setPadding(10, 10, 10, 10);

        LinearLayout.LayoutParams loading_Model_LL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        loading_Model_LL.gravity = Gravity.CENTER;
        root.addView(ly_data, loading_Model_LL);

        setContentView(root);


    }


    // 回调监听
    public interface RestoryDataListener {

        void DecompressionSuccess();

        void DecompressionFail(String err);

        void DecompressionProgress(int progress,String progressMess);

        void DecompressionStart();
    }
}

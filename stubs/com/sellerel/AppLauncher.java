/*
 * Unlike a device launcher, which hands the launch intent to the system, this code builds the
 * activity itself from that intent. It drives create, start, postCreate, resume and visible
 * through Robolectric, then drains the main looper until the screen finishes or 60 seconds pass.
 */
package com.sellerel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device launcher's part, with Robolectric as the Android host: opens the app by its manifest
 * launcher intent twice, as a player opening the game two times, and prints what the restore
 * screen showed, the files under the app's data and external roots, and the activity it entered.
 * Its name matches no surefire test pattern, so it runs only as mvn test -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void openTwice() throws Exception {
        for (int opening = 1; opening <= 2; opening++) {
            System.out.println("==== 第" + opening + "次打开");
            open();
        }
    }

    private void open() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher intent: " + launch.getComponent().flattenToShortString());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).create();
        SavesRestoringActivity screen = (SavesRestoringActivity) controller.get();
        // Prints the screen after each main-thread message that changed its text, with the bar's value.
        Handler main = new Handler(Looper.getMainLooper());
        String[] last = {""};
        Runnable print = () -> {
            String shown = screen.message.getText() + "  [progress " + screen.mProgress.getProgress() + "]";
            if (!shown.equals(last[0])) {
                System.out.println("screen: " + shown);
                last[0] = shown;
            }
        };
        print.run();
        screen.message.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                main.postAtFrontOfQueue(print);
            }
        });
        controller.start().postCreate(null).resume().visible();
        long end = System.currentTimeMillis() + 60000;
        while (!screen.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }

        list("data root", app.getFilesDir().getParent());
        list("external root", app.getExternalCacheDir().getParent());

        Intent entered = shadowOf(screen).getNextStartedActivity();
        if (entered == null) {
            System.out.println("entered: nothing");
            return;
        }
        System.out.println("entered: " + entered.getComponent().flattenToShortString());
        Activity game = Robolectric.buildActivity(
                Class.forName(entered.getComponent().getClassName()).asSubclass(Activity.class), entered).setup().get();
        ViewGroup content = game.findViewById(android.R.id.content);
        System.out.println("game shows: " + ((TextView) content.getChildAt(0)).getText());
    }

    private static void list(String name, String root) throws Exception {
        System.out.println(name + ": " + root);
        try (Stream<Path> files = Files.walk(new File(root).toPath())) {
            files.filter(Files::isRegularFile).sorted().forEach(f ->
                    System.out.println("  " + f.toString().substring(root.length()) + " (" + f.toFile().length() + " bytes)"));
        }
    }
}

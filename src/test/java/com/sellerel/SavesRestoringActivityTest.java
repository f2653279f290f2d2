/*
 * Launches SavesRestoringActivity with Robolectric, waits until it finishes, and then checks the
 * disk, the savegame preferences and the started activity. A first launch must unpack data.save
 * under the parent of the files directory and extdata.save under the parent of the external cache
 * directory, and it must set notfirst. Every launch, including one whose unpacking fails, must
 * start the activity named by the manifest meta-data real_activity and then finish.
 */
package com.sellerel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SavesRestoringActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final File dataRoot = new File(app.getFilesDir().getParent());
    /**
     * getExternalCacheDir must not be null here, or creating the test instance throws before any
     * test runs.
     */
    private final File extRoot = new File(app.getExternalCacheDir().getParent());

    @Test
    public void firstLaunchUnpacksBothPacksAndEntersGame() throws Exception {
        Activity screen = launch();

        assertUnpacked("data.save", dataRoot);
        assertUnpacked("extdata.save", extRoot);
        assertTrue(notfirst());
        assertEnteredGame(screen);
    }

    @Test
    public void laterLaunchUnpacksNothingAndEntersGame() throws Exception {
        // commit writes synchronously, so the flag is stored before the screen reads it.
        app.getSharedPreferences("savegame", Context.MODE_PRIVATE).edit().putBoolean("notfirst", true).commit();

        Activity screen = launch();

        assertFalse(new File(dataRoot, "saves").exists());
        assertFalse(new File(extRoot, "extsaves").exists());
        assertEnteredGame(screen);
    }

    @Test
    public void failingPackIsStillRecordedAndEntersGame() throws Exception {
        // a folder where the pack's file must be written makes the unpacking fail
        assertTrue(new File(dataRoot, "saves/slot1.sav").mkdirs());

        Activity screen = launch();

        // The flag is set even after a failed unpack, so a later launch skips unpacking rather
        // than retrying it.
        assertTrue(notfirst());
        assertEnteredGame(screen);
    }

    private Activity launch() throws InterruptedException {
        Activity screen = Robolectric.buildActivity(SavesRestoringActivity.class).setup().get();
        // setup runs create through resume. The loop then drains the main looper for up to about
        // 10 seconds until the screen calls finish.
        for (int i = 0; i < 2000 && !screen.isFinishing(); i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        return screen;
    }

    private boolean notfirst() {
        return app.getSharedPreferences("savegame", Context.MODE_PRIVATE).getBoolean("notfirst", false);
    }

    private void assertEnteredGame(Activity screen) throws Exception {
        String realActivity = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("real_activity");
        // getNextStartedActivity is null if the screen started nothing, and then getComponent
        // throws.
        Intent entered = shadowOf(screen).getNextStartedActivity();
        assertEquals(realActivity, entered.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** Every entry of the pack in src/test/assets stands under root, files byte for byte. */
    private static void assertUnpacked(String pack, File root) throws Exception {
        // The pack path is relative to the working directory, so the tests must run from the
        // module root. Extra files under root that the pack lacks are not detected.
        try (ZipFile zip = new ZipFile("src/test/assets/" + pack)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    assertTrue(file + " is a folder", file.isDirectory());
                } else {
                    try (InputStream in = zip.getInputStream(entry)) {
                        assertArrayEquals(file.toString(), in.readAllBytes(), Files.readAllBytes(file.toPath()));
                    }
                }
            }
        }
    }
}

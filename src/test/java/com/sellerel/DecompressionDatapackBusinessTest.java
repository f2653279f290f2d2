/*
 * Drives the singleton's decompresssionDatapack under Robolectric with a Recorder that turns each
 * callback into a string. Each test polls the main looper until success or fail arrives, then
 * checks the sequence: start, rising per-entry progress, and one final outcome. Failures are
 * forced from outside, either by a folder where a pack file goes or by a context without external
 * storage.
 */
package com.sellerel;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DecompressionDatapackBusinessTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();

    @Test
    public void reportsStartRisingProgressPerEntryThenSuccess() throws Exception {
        // Maps each entry name of both packs, with the prefix that progress messages carry, to its
        // pack, so a progress event can be traced back to data.save or extdata.save. A name found
        // in both packs ends up mapped to extdata.save.
        Map<String, String> packOfEntry = new HashMap<>();
        for (String pack : new String[]{"data.save", "extdata.save"}) {
            try (ZipFile zip = new ZipFile("src/test/assets/" + pack)) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    packOfEntry.put("资源包:" + e.nextElement().getName(), pack);
                }
            }
        }

        run();

        List<String> events = recorder.events;
        assertEquals("start", events.get(0));
        assertEquals("success", events.get(events.size() - 1));
        List<String> progress = events.subList(1, events.size() - 1);
        Set<String> packsSeen = new HashSet<>();
        int last = 0;
        String lastPack = null;
        for (String event : progress) {
            // Splits only at the first space, so a message containing spaces stays whole: "37
            // 资源包:saves/slot1.sav" gives value 37 and the message "资源包:saves/slot1.sav".
            String[] parts = event.split(" ", 2);
            int value = Integer.parseInt(parts[0]);
            String pack = packOfEntry.get(parts[1]);
            assertTrue(event, pack != null && value >= 1 && value <= 100);
            // Within one pack the value must strictly rise, but it may start low again when the
            // pack changes. So 40, 80 and then 10 for the next pack passes, while 40 followed by
            // 40 in the same pack fails.
            assertTrue(event + " after " + last, !pack.equals(lastPack) || value > last);
            last = value;
            lastPack = pack;
            packsSeen.add(pack);
        }
        assertEquals(2, packsSeen.size());
    }

    @Test
    public void reportsTheCauseWhenAPackFails() throws Exception {
        // mkdirs must create the folder, which shows the path was free. A directory standing where
        // a pack file goes makes opening that file for writing fail with FileNotFoundException.
        assertTrue(new File(app.getFilesDir().getParent(), "saves/slot1.sav").mkdirs());

        run();

        String end = recorder.events.get(recorder.events.size() - 1);
        assertTrue(end, end.startsWith("fail 数据包解压出现错误:java.io.FileNotFoundException"));
    }

    @Test
    public void aCallDuringTheUnpackTakesItOverInsteadOfStartingAnother() throws Exception {
        Recorder firstScreen = new Recorder();
        // The call with firstScreen has not run to its end when run() repeats it with recorder.
        // The whole start-to-success sequence must reach recorder, and nothing at all may reach
        // firstScreen.
        DecompressionDatapackBusiness.getInstance().decompresssionDatapack(app, firstScreen);

        run();

        assertEquals("[]", firstScreen.events.toString());
        assertEquals("start", recorder.events.get(0));
        assertEquals("success", recorder.events.get(recorder.events.size() - 1));
    }

    @Test
    public void reportsAFailureWithoutExternalStorage() throws Exception {
        // A null external cache directory imitates missing external storage; only the failure
        // prefix is checked, not the cause.
        Context noExternalStorage = new ContextWrapper(app) {
            @Override
            public File getExternalCacheDir() {
                return null;
            }
        };

        DecompressionDatapackBusiness.getInstance().decompresssionDatapack(noExternalStorage, recorder);
        waitForTheEnd();

        String end = recorder.events.get(recorder.events.size() - 1);
        assertTrue(end, end.startsWith("fail 数据包解压出现错误:"));
    }

    @Test
    public void laterLaunchSucceedsAtOnceAndStartsNothing() throws Exception {
        app.getSharedPreferences("savegame", Context.MODE_PRIVATE).edit().putBoolean("notfirst", true).commit();

        DecompressionDatapackBusiness.getInstance().decompresssionDatapack(app, recorder);
        // Success arrives inside the call itself, before any looper idling, and without a start
        // event.
        assertEquals("[success]", recorder.events.toString());

        // Waiting and then draining the main looper would reveal any late callback; the events
        // must stay unchanged and no saves folder may appear.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals("[success]", recorder.events.toString());
        assertFalse(new File(app.getFilesDir().getParent(), "saves").exists());
    }

    private void run() throws InterruptedException {
        DecompressionDatapackBusiness.getInstance().decompresssionDatapack(app, recorder);
        waitForTheEnd();
    }

    private void waitForTheEnd() throws InterruptedException {
        // Polls for up to 2000 rounds of 5 ms, about 10 seconds, draining the main looper each
        // round so posted callbacks run. If no end arrives, the callers' events.get(size - 1)
        // throws on an empty list.
        for (int i = 0; i < 2000 && !recorder.ended; i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * ended is set only by success or fail, the two callbacks that close a run.
     */
    private static class Recorder implements DecompressionListener {
        final List<String> events = new ArrayList<>();
        boolean ended;

        @Override
        public void DecompressionSuccess() {
            events.add("success");
            ended = true;
        }

        @Override
        public void DecompressionFail(String err) {
            events.add("fail " + err);
            ended = true;
        }

        @Override
        public void DecompressionProgress(int progress, String progressMess) {
            events.add(progress + " " + progressMess);
        }

        @Override
        public void DecompressionStart() {
            events.add("start");
        }
    }
}

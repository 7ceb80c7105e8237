/*
 * Robolectric tests that run the ObbCopier singleton end to end on the test app's own APK. They
 * check where each bundled file lands, what the listener reports, and how a stop or an unreadable
 * APK ends the run. copy() starts a run, then sleeps and idles the main looper until the recorder
 * sees onFinish or onFailed. Each copied file is checked by comparing its bytes with the same
 * entry read through the asset manager.
 */
package com.dalmeria.obb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import net.lingala.zip4j.model.FileHeader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ObbCopierTest {

    private static final String OBB = "sdcard/Android/obb/com.foo.game/main.12.com.foo.game.obb";
    private static final String DATA = "sdcard/Android/data/com.dalmeria.obb/files/a.dat";
    private static final String OTHER = "sdcard/Download/b.txt";

    private Application context;
    private File storage;

    /** Records what the copier reports, as a calling app's listener would. */
    private static class Recorder implements ObbCopier.Listener {
        /**
         * Stays -1 until onStart runs, so a missing onStart call shows up as a wrong total.
         */
        long total = -1;
        long progress;
        /**
         * Null until onFinish runs. It then holds the path given, which is the empty string when
         * the copy was stopped.
         */
        String finished;
        boolean failed;
        boolean stopOnStart;

        @Override
        public void onStart(long totalSize) {
            total = totalSize;
            // Stopping from inside onStart tests the earliest point at which a copy can be
            // cancelled.
            if (stopOnStart) {
                ObbCopier.getInstance().stopCopy();
            }
        }

        @Override
        public void onProgress(long progress, long total) {
            // Only the latest value is kept, so after the run this is the final count of bytes
            // copied.
            this.progress = progress;
        }

        @Override
        public void onFinish(String junkPath) {
            finished = junkPath;
        }

        @Override
        public void onFailed() {
            failed = true;
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        storage = Environment.getExternalStorageDirectory();
        ShadowEnvironment.addExternalDir(storage.getPath());
    }

    private Recorder copy(boolean keepPath, Recorder recorder) throws InterruptedException {
        ObbCopier.getInstance().setListener(recorder).startCopy(context, keepPath);
        // Waits up to 1000 rounds of 10 ms, about 10 seconds. Idling the main looper each round
        // runs whatever was posted there, so listener calls can reach the recorder. On timeout the
        // recorder comes back unchanged and the assertions fail.
        for (int i = 0; i < 1000 && recorder.finished == null && !recorder.failed; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return recorder;
    }

    /** Returns the number of bytes copied. */
    private long assertCopied(String asset, File file) throws Exception {
        try (InputStream in = context.getAssets().open(asset)) {
            byte[] bytes = in.readAllBytes();
            assertArrayEquals(file.getPath(), bytes, Files.readAllBytes(file.toPath()));
            return bytes.length;
        }
    }

    @Test
    public void copySendsEachFileWhereItBelongs() throws Exception {
        Recorder recorder = copy(false, new Recorder());

        assertFalse(recorder.failed);
        // Matches NEED in CopyCheckerTest.
        assertEquals(260188131L, recorder.total);
        // infoplay.apk goes to APK/ under the external cache dir, and onFinish reports that path.
        File infoplay = new File(context.getExternalCacheDir(), "APK/infoplay.apk");
        assertEquals(infoplay.getAbsolutePath(), recorder.finished);
        // getExternalFilesDir(type) is .../files/<type> on a device, .../files under Robolectric.
        File dataDir = context.getExternalFilesDir("files").getParentFile().getParentFile();
        // Without keepPath the OBB is renamed to this app's package and placed in its OBB dir. The
        // data file goes under the app's own data dir, and other files keep their place under the
        // storage root.
        long bytes = assertCopied("infoplay.apk", infoplay)
                + assertCopied(OBB, new File(context.getObbDir(), "main.12.com.dalmeria.obb.obb"))
                + assertCopied(DATA, new File(dataDir, "files/a.dat"))
                + assertCopied(OTHER, new File(storage, "Download/b.txt"));
        // The final progress equals the bytes of all four files, so the APK also counts toward
        // progress.
        assertEquals(bytes, recorder.progress);
    }

    @Test
    public void copyRunsAgainAfterAnEarlierCopyFinished() throws Exception {
        // The second run, with a different keepPath, must still reach onFinish, so a finished run
        // must leave the singleton ready to start again.
        copy(true, new Recorder());
        Recorder again = copy(false, new Recorder());

        File infoplay = new File(context.getExternalCacheDir(), "APK/infoplay.apk");
        assertEquals(infoplay.getAbsolutePath(), again.finished);
    }

    @Test
    public void copyKeepingPathsWritesUnderExternalStorage() throws Exception {
        Recorder recorder = copy(true, new Recorder());

        // With keepPath every entry is written at its bundled path minus "sdcard/", so the OBB
        // keeps the other game's name and folder.
        assertCopied(OBB, new File(storage, OBB.substring("sdcard/".length())));
        assertCopied(DATA, new File(storage, DATA.substring("sdcard/".length())));
        assertCopied(OTHER, new File(storage, OTHER.substring("sdcard/".length())));
        assertTrue(recorder.finished.endsWith("infoplay.apk"));
    }

    @Test
    public void stopFromOnStartFinishesWithoutCopying() throws Exception {
        Recorder recorder = new Recorder();
        recorder.stopOnStart = true;
        copy(false, recorder);

        // A stopped run reports onFinish with an empty path rather than onFailed, and it writes no
        // files.
        assertEquals("", recorder.finished);
        assertFalse(new File(storage, "Download/b.txt").exists());
        assertFalse(new File(context.getObbDir(), "main.12.com.dalmeria.obb.obb").exists());
    }

    @Test
    public void unreadableApkFails() throws Exception {
        File notZip = new File(context.getCacheDir(), "not-a-zip.apk");
        Files.write(notZip.toPath(), "not a zip".getBytes());
        // sourceDir now points at a file that isn't a zip, so the APK can't be opened as an
        // archive. The copier must then report onFailed and never onFinish.
        context.getApplicationInfo().sourceDir = notZip.getPath();

        Recorder recorder = copy(false, new Recorder());

        assertTrue(recorder.failed);
        assertNull(recorder.finished);
    }

    @Test
    public void sdcardFilesAreKeyedByBaseName() throws Exception {
        // Keys are the part after the last slash. Each header keeps its full name inside the APK,
        // with the "assets/" prefix.
        Map<String, FileHeader> files = ObbCopier.getSdcardFiles(context);

        assertEquals(new TreeSet<>(Arrays.asList("a.dat", "b.txt", "main.12.com.foo.game.obb")),
                new TreeSet<>(files.keySet()));
        assertEquals("assets/" + OBB, files.get("main.12.com.foo.game.obb").getFileName());
        assertEquals("assets/" + DATA, files.get("a.dat").getFileName());
        assertEquals("assets/" + OTHER, files.get("b.txt").getFileName());
    }
}

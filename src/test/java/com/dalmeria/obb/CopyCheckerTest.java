/*
 * Robolectric tests for CopyChecker: its status check, its list of bundled sdcard files and its
 * size formatting. Each status test fakes the permission grants, all-files access and free blocks.
 * It then records every callback as a string, so the exact sequence permission, external, space,
 * result is compared as one list. Static state on AppInfo is reset after each test.
 */
package com.dalmeria.obb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Process;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CopyCheckerTest {

    /**
     * Bytes the status check should need; ObbCopierTest expects the same figure as the total copy
     * size.
     */
    private static final long NEED = 260188131L;
    /** Robolectric's StatFs counts in 4096-byte blocks: the last block count short of NEED. */
    private static final int BLOCKS_UNDER = (int) (NEED / 4096);

    private Application context;

    /** Records each callback with its flags, in the order they come. */
    private static class Recorder implements CopyChecker.Callback {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onPermission(boolean permission) {
            calls.add("permission " + permission);
        }

        @Override
        public void onSpace(boolean enough, long need, long free) {
            calls.add("space " + enough + " " + need + " " + free);
        }

        @Override
        public void onResult(boolean permission, boolean space, boolean external) {
            calls.add("result " + permission + " " + space + " " + external);
        }

        @Override
        public void onExternal(boolean external) {
            calls.add("external " + external);
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
    }

    @After
    public void tearDown() {
        // APK_PACKAGE_NAME is static and outlives a test, so the value one test sets must be
        // cleared or it would change the external result of later tests.
        AppInfo.APK_PACKAGE_NAME = "";
    }

    private void setFreeBlocks(int blocks) {
        // The arguments are total, free and available blocks; the tests expect the reported free
        // space to be blocks × 4096.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks * 2, blocks, blocks);
    }

    private void denyAllFilesAccess() {
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        // Errored mode for MANAGE_EXTERNAL_STORAGE is the state the failing test relies on for
        // "external false".
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                context.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    private List<String> check() {
        Recorder recorder = new Recorder();
        CopyChecker.checkStatus(context, recorder);
        return recorder.calls;
    }

    @Test
    public void checkPassesWithPermissionsAccessAndSpace() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 63523 blocks are 260190208 bytes, 2077 more than NEED, so space is enough.
        setFreeBlocks(BLOCKS_UNDER + 1);

        long free = (BLOCKS_UNDER + 1) * 4096L;
        assertEquals(Arrays.asList("permission true", "external true",
                "space true " + NEED + " " + free, "result true true true"), check());
    }

    @Test
    public void checkFailsWithoutPermissionsAccessOrSpace() {
        // Only READ is granted, so permission is false even though one of the two is held.
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        denyAllFilesAccess();
        // 63522 blocks are 260186112 bytes, 2019 short of NEED, so space is not enough.
        setFreeBlocks(BLOCKS_UNDER);

        long free = BLOCKS_UNDER * 4096L;
        assertEquals(Arrays.asList("permission false", "external false",
                "space false " + NEED + " " + free, "result false false false"), check());
    }

    @Test
    public void ownApkPackageSkipsTheExternalCheck() {
        denyAllFilesAccess();
        AppInfo.APK_PACKAGE_NAME = context.getPackageName();

        // Index 1 is the external callback. A matching package makes it true even though all-files
        // access was denied above.
        assertEquals("external true", check().get(1));
    }

    @Test
    public void prepareListsTheBundledSdcardFilesOnce() {
        List<String> expected = Arrays.asList(
                "sdcard/Android/data/com.dalmeria.obb/files/a.dat",
                "sdcard/Android/obb/com.foo.game/main.12.com.foo.game.obb",
                "sdcard/Download/b.txt");

        // sdcardFiles is static. A second prepare must leave the same three entries and must not
        // add them again.
        CopyChecker.prepare(context);
        assertEquals(expected, CopyChecker.sdcardFiles);
        CopyChecker.prepare(context);
        assertEquals(expected, CopyChecker.sdcardFiles);
    }

    @Test
    public void formatSizeUsesEachUnitAndDropsRemainders() {
        // Below 1024 the size stays in whole bytes with no decimal. From 1024 up it is divided by
        // 1024 per unit and shown with one decimal, so 1572864 / 1048576 = 1.5M.
        assertEquals("1023B", CopyChecker.formatSize(1023));
        assertEquals("1.0K", CopyChecker.formatSize(1024));
        assertEquals("1.5M", CopyChecker.formatSize(1572864));
        assertEquals("2.0G", CopyChecker.formatSize(2L * 1024 * 1024 * 1024));
        // 1101823 bytes is 1.05M, but the integer step drops the last 1023 bytes first.
        assertEquals("1.0M", CopyChecker.formatSize(1101823));
    }
}

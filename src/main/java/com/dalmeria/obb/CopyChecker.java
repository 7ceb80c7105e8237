/*
 * Checks whether the device is ready for the asset copy, and lists the files under the "sdcard"
 * asset folder. checkStatus runs its checks in a fixed order on the caller's thread. It reports
 * each check through Callback, then all of them together in onResult. The space needed comes from
 * getObbSize, which parses the fixed total in AppInfo, and formatSize turns such byte counts into
 * short text. prepare fills the static sdcardFiles list by walking the asset tree recursively,
 * clearing earlier results first.
 */
package com.dalmeria.obb;

import android.Manifest;
import android.content.Context;
import android.content.res.AssetManager;

import com.dalmeria.common.util.LogUtil;
import com.dalmeria.common.util.PermissionUtil;
import com.dalmeria.common.util.StorageUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CopyChecker {

    /**
     * Picks the unit from the size range and uses one decimal for K, M and G; for example, 1536
     * gives "1.5K". For M and G, whole divisions by 1024 come before the float one, so lower
     * fractions are dropped. Negative sizes fall through to the G branch. The decimal separator
     * follows the default locale.
     */
    public static String formatSize(long size) {
        if (size >= 0 && size < 1024) {
            return String.format(Locale.getDefault(), "%sB", size);
        } else if (size >= 1024 && size < 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1fK", size / 1024f);
        } else if (size >= 1024 * 1024 && size < 1024 * 1024 * 1024) {
            // Example: 260188131 / 1024 = 254089 (integer), then / 1024f = 248.13, giving
            // "248.1M".
            return String.format(Locale.getDefault(), "%.1fM", size / 1024 / 1024f);
        } else {
            return String.format(Locale.getDefault(), "%.1fG", size / 1024 / 1024 / 1024f);
        }
    }

    /**
     * Asset-relative paths such as "sdcard/a/b.dat", shared statically and filled only by prepare.
     */
    public static List<String> sdcardFiles = new ArrayList<>();

    public static void prepare(Context context) {
        clearAndScan(context);
    }

    public interface Callback {
        void onPermission(boolean permission);
        void onSpace(boolean enough, long need, long free);
        void onResult(boolean permission, boolean space, boolean external);
        void onExternal(boolean external);
    }

    /**
     * Callbacks run synchronously in this order: onPermission, onExternal, onSpace, onResult.
     * onResult repeats the three booleans that were already reported.
     */
    public static void checkStatus(final Context context, final Callback callback) {
        boolean permissionRet = false;
        boolean spaceRet = false;
        boolean externalRet = false;
        // Both read and write external storage permissions must be granted for permissionRet to be
        // true.
        if (PermissionUtil.hasPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            permissionRet = true;
            callback.onPermission(true);
        } else {
            callback.onPermission(false);
        }

        boolean selfPkg = isSelfPackage(context);

        // A matching package name counts as external access without asking PermissionUtil.
        if (selfPkg) {
            externalRet = true;
            callback.onExternal(true);
        } else {
            boolean hasExt = PermissionUtil.hasExternalStorageAccess(context);
            externalRet = hasExt;
            callback.onExternal(hasExt);
        }

        long needSpace = getObbSize(context);
        long freeSpace = StorageUtil.getFreeSpace();

        // If getObbSize fell back to 0, this passes on any free space of 0 or more.
        if (needSpace <= freeSpace) {
            spaceRet = true;
            callback.onSpace(true, needSpace, freeSpace);
        } else {
            callback.onSpace(false, needSpace, freeSpace);
        }
        callback.onResult(permissionRet, spaceRet, externalRet);
    }

    /**
     * Depth-first walk that appends leaf paths to sdcardFiles. An IOException stops only the
     * folder being listed, and files already added stay in the list.
     */
    public static void scanAssetDir(AssetManager assetManager, String dir) {
        try {
            for (String name : assetManager.list(dir)) {
                String path = dir + "/" + name;
                // A file lists no children; a folder in the APK always has some.
                if (assetManager.list(path).length == 0) {
                    sdcardFiles.add(path);
                } else {
                    scanAssetDir(assetManager, path);
                }
            }
        } catch (IOException e) {
            LogUtil.log("pzl", "scanAssetDir " + dir + " error:" + e.toString());
        }
    }

    /**
     * Returns 0 when the AppInfo value can't be parsed as a long, because the exception is
     * swallowed.
     */
    public static long getObbSize(Context context) {
        long obbSize = 0;
        try {
            String size = AppInfo.getITotalSize();
            obbSize = Long.valueOf(size);
        } catch (Exception e) {
        }
        LogUtil.log("pzl", "getTotalSize obbSize:" + obbSize);
        return obbSize;
    }

    public static boolean isSelfPackage(Context context) {
        return context.getPackageName().equals(AppInfo.APK_PACKAGE_NAME);
    }

    /**
     * Clearing first means repeated prepare calls replace the list instead of appending
     * duplicates.
     */
    private static void clearAndScan(Context context) {
        if (!sdcardFiles.isEmpty()) {
            sdcardFiles.clear();
        }
        scanAssetDir(context.getAssets(), "sdcard");
    }
}

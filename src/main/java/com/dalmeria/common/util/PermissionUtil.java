/*
 * Static permission checks for storage work. One reports whether the process holds every listed
 * permission; the other reports whether the app can reach all of external storage on the running
 * Android version.
 */
package com.dalmeria.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;

public class PermissionUtil {

    /**
     * True when every one of the permissions is granted to the app.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        // An empty array counts as granted: the loop never runs, so the method returns true.
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Access to all of external storage: always there below Android 11, from 11 on only as an
     * external storage manager.
     */
    public static boolean hasExternalStorageAccess(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return true;
        }
        return Environment.isExternalStorageManager();
    }
}

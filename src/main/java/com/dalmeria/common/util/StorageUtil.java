/*
 * Reports the bytes on the external storage root that the app may use, read through StatFs.
 */
package com.dalmeria.common.util;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtil {

    /**
     * Bytes available on external storage.
     */
    public static long getFreeSpace() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }
}

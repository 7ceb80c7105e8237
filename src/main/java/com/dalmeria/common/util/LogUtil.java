/*
 * Joins the message parts with no separator and sends the result to logcat at debug level under
 * the given tag.
 */
package com.dalmeria.common.util;

import android.text.TextUtils;
import android.util.Log;

public class LogUtil {

    /**
     * The first string is the tag, the rest make up the message.
     */
    public static void log(String tag, String... msg) {
        Log.d(tag, TextUtils.join("", msg));
    }
}

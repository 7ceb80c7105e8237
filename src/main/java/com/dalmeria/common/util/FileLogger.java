/*
 * Singleton that appends "tag: message" lines to obb_copy.log in the external storage root. It
 * reopens the file in append mode for every line, and write is synchronized on the instance so
 * concurrent lines don't interleave. A line that can't be written is reported to logcat through
 * LogUtil.
 */
package com.dalmeria.common.util;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

/**
 * Appends log lines to a file on external storage.
 */
public class FileLogger {

    private static final FileLogger instance = new FileLogger();

    public static FileLogger getInstance() {
        return instance;
    }

    /**
     * Throws nothing: a line that can't be written is dropped.
     */
    public synchronized void write(String tag, String msg) {
        File file = new File(Environment.getExternalStorageDirectory(), "obb_copy.log");
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(tag + ": " + msg + "\n");
        } catch (Exception e) {
            LogUtil.log("FileLogger", "write failed:", e.toString());
        }
    }
}

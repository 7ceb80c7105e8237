/*
 * Copies files stored in the app's own APK under assets/ onto device storage on a background
 * thread, and reports the result through a Listener. startCopy reads the APK as a zip with zip4j.
 * It writes any assets/infoplay entry to the cache folder, then writes each assets/sdcard/ entry
 * to a path derived from its name. The worker and the main thread share the copying flag and the
 * byte counters. Progress (100), success (101) and failure (102) go as messages to a main-looper
 * Handler, which calls the listener and clears the flag on 101 or 102. stopCopy only clears the
 * flag, and the worker checks it between chunks.
 */
package com.dalmeria.obb;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.dalmeria.common.util.FileLogger;
import com.dalmeria.common.util.LogUtil;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObbCopier {

    /**
     * Volatile, so the double-checked locking in getInstance sees a fully built instance.
     */
    private volatile static ObbCopier instance = null;

    public static ObbCopier getInstance() {
        if (instance == null) {
            synchronized (ObbCopier.class) {
                if (instance == null) {
                    instance = new ObbCopier();
                }
            }
        }
        return instance;
    }

    /**
     * Written by the copy thread and read by the handler on the main thread for onProgress.
     */
    private long mCurrentSize = 0;
    private long mTotalSize = 0;

    /**
     * Keys are base file names, so entries with the same name in different folders overwrite each
     * other and the last one wins. For example, "assets/sdcard/Android/obb/x/main.obb" is stored
     * under "main.obb". startCopy builds its own list and does not use this one.
     */
    public static Map<String, FileHeader> getSdcardFiles(Context context) throws ZipException {
        Map<String, FileHeader> sdcardFiles = new HashMap<>();
        ZipFile zipFile =
                new ZipFile(context.getApplicationInfo().sourceDir);
        List<FileHeader> entries =
                zipFile.getFileHeaders();
        for (FileHeader entrie : entries) {
            String entryName = entrie.getFileName();
            if (entryName.startsWith("assets/sdcard/")) {
                File file = new File(entryName);
                String name = file.getName();
                sdcardFiles.put(name, entrie);
            }
        }
        return sdcardFiles;
    }


    /**
     * Prefers the external cache when storage is mounted or built in, falling back to the internal
     * cache dir when that one is missing.
     */
    private static String getCachePath(Context context) {
        String cachePath = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) {
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir != null && cacheDir.exists()) {
                cachePath = cacheDir.getPath();
            } else {
                cachePath = context.getCacheDir().getPath();
            }
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return cachePath;
    }

    /**
     * Set on the caller's thread, cleared by stopCopy or by the handler. The copy loops poll it to
     * stop early.
     */
    private volatile boolean copying = false;

    /**
     * Returns this so setListener can be chained with startCopy.
     */
    public ObbCopier setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    private Listener listener;

    /**
     * Ignored while the copying flag is set; the flag is cleared when a copy finishes or fails.
     * Progress counts infoplay bytes and sdcard bytes against the total from
     * CopyChecker.getObbSize. For example, 260188131 bytes is shown as "248.1M".
     */
    public void startCopy(final Context context, final boolean keepPath) {
        if (copying) {
            return;
        }
        copying = true;
        // Counters are reset on every run, so progress never carries over from an earlier copy.
        mCurrentSize = 0;
        // If the AppInfo total can't be parsed this is 0, and progress is then reported against a
        // total of 0.
        mTotalSize = CopyChecker.getObbSize(context);
        // onStart runs on the caller's thread, unlike the other listener callbacks, which run on
        // the main thread.
        if (listener != null) {
            listener.onStart(mTotalSize);
        }

        new Thread() {

            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    // One 16 KB buffer is reused by both copy loops.
                    byte[] buffer = new byte[1024 * 16];
                    FileHeader infoplayFile = null;
                    List<FileHeader> sdcardFiles = new ArrayList<>();
                    ZipFile zipFile =
                            new ZipFile(context.getApplicationInfo().sourceDir);
                    File outFile = null;
                    try {
                        List<FileHeader> entries =
                                zipFile.getFileHeaders();
                        // If several entries start with assets/infoplay, the last one wins. An
                        // error while listing entries fails the copy.
                        for (FileHeader entrie : entries) {
                            String entryName = entrie.getFileName();
                            LogUtil.log("ZipFile", "fileName:", entryName);
                            // The prefix has no trailing slash, so any entry whose path begins
                            // with "assets/infoplay" matches.
                            if (entryName.startsWith("assets/infoplay")) {
                                infoplayFile = entrie;
                            } else if (entryName.startsWith("assets/sdcard/")) {
                                sdcardFiles.add(entrie);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Rethrown so the outer catch posts message 102 and the listener gets
                        // onFailed.
                        throw e;
                    }

                    //copy infoplay.apk
                    String infoplayFilePath = "";
                    LogUtil.log("CopyObbHelper", "copy infoplay " + infoplayFile);
                    // With no infoplay entry, infoplayFilePath stays "" and onFinish receives "".
                    if (infoplayFile != null) {
                        FileLogger.getInstance().write("CopyObbHelper", "copy infoplay");
                        String cachePath = getCachePath(context);
                        outFile = new File(cachePath + "/APK", "infoplay.apk");
                        // Deleted first because RandomAccessFile in "rw" mode doesn't truncate, so
                        // a longer old file would keep its trailing bytes.
                        if (outFile.exists()) {
                            outFile.delete();
                        }
                        outFile.getParentFile().mkdirs();
                        infoplayFilePath = outFile.getAbsolutePath();
                        try (InputStream is = zipFile.getInputStream(infoplayFile);
                             RandomAccessFile accessFile = new RandomAccessFile(outFile, "rw")) {
                            int read;
                            // copying is checked before each read and again before each write, so
                            // a stop during a read drops that chunk.
                            while (copying && (read = is.read(buffer)) > -1) {
                                if (copying) {
                                    accessFile.write(buffer, 0, read);
                                    mCurrentSize += read;
                                    LogUtil.log("CopyObbHelper", "infoplay read size:" + read);
                                    FileLogger.getInstance().write("CopyObbHelper", "infoplay read size:" + read);
                                    // The handler reads mCurrentSize when it runs, not when the
                                    // message is sent, so several queued messages can report the
                                    // same latest value.
                                    handler.obtainMessage(100).sendToTarget();
                                } else {
                                    break;
                                }
                            }
                        }
                    }

                    LogUtil.log("CopyObbHelper", "copy obb data");
                    FileLogger.getInstance().write("CopyObbHelper", "copy obb data");
                    if (copying && !sdcardFiles.isEmpty()) {
                        String pkgName = context.getPackageName();
                        // Only paths containing this app's own package folder are redirected
                        // below.
                        String root = "Android/data/" + pkgName;
                        for (FileHeader asset : sdcardFiles) {
                            if (!copying) {
                                break;
                            }
                            LogUtil.log("CopyObbHelper", "open filePath:" + asset.getFileName());
                            FileLogger.getInstance().write("CopyObbHelper", "open filePath:" + asset.getFileName());
                            InputStream is = zipFile.getInputStream(asset);
                            // Strips the zip prefix; for example,
                            // "assets/sdcard/Android/obb/a/main.1.a.obb" becomes
                            // "Android/obb/a/main.1.a.obb".
                            String filePath = asset.getFileName().substring("assets/sdcard/".length());
                            // With keepPath, every entry is written to the same relative path
                            // under the external storage root, with no renaming.
                            if (keepPath) {
                                outFile = new File(Environment.getExternalStorageDirectory(), filePath);
                            } else {
                                outFile = new File(Environment.getExternalStorageDirectory(), filePath);
                                String tempPath;
                                // Obb files go straight into this app's obb folder, and any
                                // folders in the entry path are dropped.
                                if (filePath.contains("Android/obb/")) {
                                    String fileName = outFile.getName();
                                    // Replace the package name embedded in the obb file name with this app's one
                                    if (!fileName.contains(pkgName)) {
                                        // Example: "main.1.com.old.game.obb" with package
                                        // "com.new.app". The first dot is at 4 and the second at
                                        // 6, so originPkg is "com.old.game" and the name becomes
                                        // "main.1.com.new.app.obb". Names with fewer than two
                                        // dots, or without ".obb", are kept as they are.
                                        int index = fileName.indexOf(".");
                                        if (index > -1) {
                                            int pkgStart = fileName.indexOf(".", index + 1);
                                            if (pkgStart > -1) {
                                                int pkgEnd = fileName.lastIndexOf(".obb");
                                                if (pkgEnd > -1) {
                                                    String originPkg = fileName.substring(pkgStart + 1, pkgEnd);
                                                    if (!TextUtils.isEmpty(originPkg)) {
                                                        // String.replace changes every occurrence of
                                                        // originPkg in the name, not just the one that was
                                                        // found.
                                                        fileName = fileName.replace(originPkg, pkgName);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    outFile = new File(context.getObbDir(), fileName);
                                } else {
                                    // Paths that don't contain root, or that have nothing after
                                    // it, keep the external-storage-root path set above.
                                    if (filePath.contains(root)) {
                                        int index = filePath.indexOf(root);
                                        if (index > -1) {
                                            tempPath = filePath.substring(index + root.length());
                                            if (!TextUtils.isEmpty(tempPath)) {
                                                // getExternalFilesDir("files") is
                                                // ".../Android/data/<pkg>/files/files", so two
                                                // parents up gives ".../Android/data/<pkg>". For
                                                // example, "Android/data/<pkg>/files/x.dat" then
                                                // resolves to ".../Android/data/<pkg>/files/x.dat".
                                                File dataFile = context.getExternalFilesDir("files").getParentFile().getParentFile();
                                                LogUtil.log("CopyObbHelper", "dataFile: " + dataFile.getAbsolutePath());
                                                LogUtil.log("CopyObbHelper", "tempPath: " + tempPath);
                                                outFile = new File(dataFile, tempPath);
                                            }
                                        }
                                    }
                                }
                            }
                            // Deleted first for the same reason as infoplay.apk: "rw" mode would
                            // leave stale trailing bytes.
                            if (outFile.exists()) {
                                outFile.delete();
                            }
                            LogUtil.log("CopyObbHelper", "========================================>");
                            LogUtil.log("CopyObbHelper", "filePath:" + filePath);
                            LogUtil.log("CopyObbHelper", "file path:" + outFile.getAbsolutePath());
                            File parentFile = outFile.getParentFile();
                            LogUtil.log("CopyObbHelper", "had parent file:" + parentFile.exists() + ", " + parentFile.getAbsolutePath());
                            if (!parentFile.exists()) {
                                boolean result = parentFile.mkdirs();
                                LogUtil.log("CopyObbHelper", "create parent dir:" + result);
                            } else if (parentFile.isFile()) {
                                parentFile.delete();
                                parentFile.mkdirs();
                            }
                            LogUtil.log("CopyObbHelper", "had parent file after:" + parentFile.exists());
                            LogUtil.log("<========================================");

                            // Listing the existing stream as a resource ensures the stream opened
                            // above is closed even when the write fails.
                            try (is; RandomAccessFile accessFile = new RandomAccessFile(outFile, "rw")) {
                                int read;
                                while (copying && (read = is.read(buffer)) > -1) {
                                    if (copying) {
                                        accessFile.write(buffer, 0, read);
                                        mCurrentSize += read;
                                        LogUtil.log("CopyObbHelper", "read size:" + read);
                                        LogUtil.log("CopyObbHelper", "mCurrentSize:" + mCurrentSize);
                                        LogUtil.log("CopyObbHelper", "copy obb:" + outFile.getAbsolutePath());
                                        handler.obtainMessage(100).sendToTarget();
                                    } else {
                                        break;
                                    }
                                }
                            }
                            LogUtil.log("CopyObbHelper", "aaa:" + outFile.exists());
                        }
                    }
                    LogUtil.log("CopyObbHelper", "333:" + (outFile != null && outFile.exists()));
                    // A stopped run still ends with 101, not 102, but passes "" instead of the
                    // infoplay path.
                    handler.obtainMessage(101, copying ? infoplayFilePath : "").sendToTarget();
                } catch (Exception e) {
                    Log.i("CopyObbHelper", "startCopy", e);
                    e.printStackTrace();
                    if (!TextUtils.isEmpty(e.toString())) {
                        LogUtil.log("CopyObbHelper", "startCopy Exception:" + e.toString());
                        FileLogger.getInstance().write("CopyObbHelper", "startCopy Exception:" + e.toString());
                    }
                    handler.obtainMessage(102).sendToTarget();
                }
            }
        }.start();

    }

    /**
     * Does not interrupt the thread; the worker notices at its next check and still posts 101.
     */
    public void stopCopy() {
        copying = false;
    }

    public interface Listener {
        void onStart(long totalSize);

        void onProgress(long progress, long total);

        void onFinish(String junkPath);

        void onFailed();
    }

    /**
     * Bound to the main looper, so onProgress, onFinish and onFailed always run on the main
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                if (listener != null) {
                    listener.onProgress(mCurrentSize, mTotalSize);
                }
            } else if (msg.what == 101) {
                // Clearing the flag here lets a later startCopy run again.
                copying = false;
                if (listener != null) {
                    String junkPath = "";
                    if (msg.obj instanceof String) {
                        junkPath = (String) msg.obj;
                    }
                    listener.onFinish(junkPath);
                }
            } else if (msg.what == 102) {
                copying = false;
                if (listener != null) {
                    listener.onFailed();
                }
            }
        }
    };
}

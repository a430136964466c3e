package com.melvevex.apphelpers;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

/**
 * Debug log under one tag. IS_ENABLED switches logcat output, WRITE_TO_FILE also appends each line to
 * files/log.txt (the Context comes from Sets). Crash reports go to the registered AcraListener.
 */
public class MyLog {
    public static String TAG = "MyLog";
    public static boolean IS_ENABLED = true;
    public static boolean WRITE_TO_FILE = false;
    private static AcraListener acraListener;

    public interface AcraListener {
        void onErrorWithText(String text, Throwable t);

        void onError(Throwable t);
    }

    /**
     * Only later calls use the new tag.
     */
    public static void init(String tag) {
        TAG = tag;
    }

    public static void setAcraListener(AcraListener listener) {
        acraListener = listener;
    }

    public static void log(String msg) {
        if (!IS_ENABLED) return;
        // String.valueOf logs a null message as the text "null".
        Log.d(TAG, String.valueOf(msg));
        toFile(msg);
    }

    public static void log(Throwable t) {
        if (!IS_ENABLED) return;
        Log.e(TAG, String.valueOf(t), t);
        toFile(Log.getStackTraceString(t));
    }

    /** Sends a silent crash report with the text attached; logs it as well. */
    public static void reportLog(String text, Throwable t) {
        log(text);
        log(t);
        // The report goes out even when IS_ENABLED is false; that flag only switches the logging
        // above.
        if (acraListener != null)
            acraListener.onErrorWithText(text, t);
    }

    private static synchronized void toFile(String msg) {
        // Nothing is written unless WRITE_TO_FILE is on and Sets holds a Context. Write errors are
        // swallowed, so logging never throws. The method is synchronized so lines from different
        // threads do not mix in the file.
        Context c = Sets.getInstance().mContext;
        if (!WRITE_TO_FILE || c == null) return;
        try (FileWriter w = new FileWriter(new File(c.getFilesDir(), "log.txt"), true)) {
            w.write(System.currentTimeMillis() + " " + msg + "\n");
        } catch (Exception ignored) {
        }
    }
}

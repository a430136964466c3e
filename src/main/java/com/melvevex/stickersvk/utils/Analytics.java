// Stand-in: the app's event and error reports; no analytics service is connected, reports only go
// to the app log.
package com.melvevex.stickersvk.utils;

import android.app.Application;
import android.util.Log;

import com.melvevex.apphelpers.MyLog;

public class Analytics {

    /**
     * Reports need no setup here. Calling this at startup does nothing.
     */
    public static void setup(Application app) {
    }

    public static void sendReport(String event, String value) {
        MyLog.log("Report " + event + ": " + value);
    }

    public static void sendReport(String event, String key, String value) {
        MyLog.log("Report " + event + ": " + key + "=" + value);
    }

    public static void sendError(String message, Throwable error) {
        // Log.getStackTraceString returns an empty string for a null error, so a null error is
        // logged without throwing.
        MyLog.log("Error " + message + ": " + Log.getStackTraceString(error));
    }

    public static void sendError(String message, String detail) {
        MyLog.log("Error " + message + ": " + detail);
    }
}

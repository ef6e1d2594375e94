/*
 * Sends the app's debug, warning and error messages to android.util.Log, all under the single tag
 * "Dialer".
 */
package com.jalvatra.util;

/**
 * The app's log, written under one tag through android.util.Log.
 */
public class Log {

    public static final String TAG = "Dialer";

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public static void w(String msg) {
        android.util.Log.w(TAG, msg);
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        android.util.Log.e(TAG, msg, tr);
    }
}

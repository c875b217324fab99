/*
 * Static logging front that forwards each level to android.util.Log with the caller's tag, plus
 * two println forms under one fixed tag.
 */
package com.melraro.log;

/**
 * The project's logger: passes each call on to android.util.Log.
 */
public class Log {
    /**
     * Used only by the println methods.
     */
    private static final String TAG = "melraro";

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void println(String msg) {
        android.util.Log.i(TAG, msg);
    }

    /**
     * The whole stack trace is written as one error-level message.
     */
    public static void println(Throwable e) {
        android.util.Log.e(TAG, android.util.Log.getStackTraceString(e));
    }
}

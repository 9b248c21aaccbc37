/*
 * Thin static wrappers: each overload forwards to the android.util.Log level of the same letter,
 * filling in a default tag when none is given.
 */
package com.garnelio.common;

/**
 * The app's log calls, written to android.util.Log.
 */
public class Log {

    /**
     * Default tag for the overloads that take none.
     */
    private static final String TAG = "Wave";

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    /**
     * String.valueOf lets any object, or null, be logged as text.
     */
    public static void i(Object msg) {
        android.util.Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, Object msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    /**
     * Logs "msg:value", so i(tag, "count", 3) gives "count:3".
     */
    public static void i(String tag, String msg, Object value) {
        android.util.Log.i(tag, msg + ":" + value);
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}

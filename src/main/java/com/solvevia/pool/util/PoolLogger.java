/*
 * Thin wrappers over android.util.Log; the one-argument i logs under the fixed tag "Pool", the
 * others under the caller's tag.
 */
package com.solvevia.pool.util;

import android.util.Log;

/**
 * Log of the pool
 */
public class PoolLogger {
    private static final String TAG = "Pool";

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}

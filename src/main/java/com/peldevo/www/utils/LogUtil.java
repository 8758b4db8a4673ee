/*
 * Thin wrappers over android.util.Log: print logs at debug level under a fixed tag, and i logs at
 * info level under the caller's tag.
 */
package com.peldevo.www.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {

    private static final String TAG = "PELDEVO";

    public static void print(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}

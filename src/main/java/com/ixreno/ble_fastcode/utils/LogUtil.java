/*
 * Thin forwarders to android.util.Log; the one-argument info logs under the fixed tag
 * ble_fastcode.
 */
package com.ixreno.ble_fastcode.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "ble_fastcode";

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}

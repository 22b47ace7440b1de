/*
 * Writes each message to the Android log at error level under one shared tag.
 */
package com.elvilia.apkupdate;

import android.util.Log;

public class LogUtil {
    private static String TAG = "ApkUpdate";

    public static void log(String msg) {
        Log.e(TAG, msg);
    }
}

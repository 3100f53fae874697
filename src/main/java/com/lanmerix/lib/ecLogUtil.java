/*
 * Static shortcuts that write info and debug messages to Android's Log under the caller's tag.
 */
package com.lanmerix.lib;

import android.util.Log;

public class ecLogUtil {
    public static void ecLogInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void ecLogDebug(String tag, String msg) {
        Log.d(tag, msg);
    }
}

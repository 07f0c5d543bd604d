// Stand-in for the maker's utility library (commutils): its log helper, written over android.util.Log.
package com.galrero.commutils.fileutils;

import android.util.Log;

/**
 * 日志输出, 写到 android.util.Log. A null message is logged as "null" (Log refuses null).
 */
public class PbLog {

    private static final String DEFAULT_TAG = "PbLog";

    public static void d(String msg) {
        Log.d(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tagOf(tag), String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tagOf(tag), String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tagOf(tag), String.valueOf(msg));
    }

    private static String tagOf(String tag) {
        return tag == null ? DEFAULT_TAG : tag;
    }
}

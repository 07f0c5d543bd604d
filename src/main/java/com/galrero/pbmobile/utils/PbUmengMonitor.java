package com.galrero.pbmobile.utils;

import com.galrero.commutils.fileutils.PbLog;

/**
 * Stand-in that logs: stands in for the session analytics service (resume/pause reports).
 * The service is not rebuilt; the calls are only written to the log.
 */
public class PbUmengMonitor {
    private static final String TAG = "PbUmengMonitor";

    public static void uMengOnResume() {
        PbLog.d(TAG, "onResume");
    }

    public static void uMengOnPause() {
        PbLog.d(TAG, "onPause");
    }
}

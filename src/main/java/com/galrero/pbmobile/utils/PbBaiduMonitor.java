package com.galrero.pbmobile.utils;

import android.content.Context;

import com.galrero.commutils.fileutils.PbLog;

/**
 * Stand-in that logs: stands in for the page-view analytics service (page start/end reports).
 * The service is not rebuilt; the page switches are only written to the log.
 */
public class PbBaiduMonitor {
    private static final String TAG = "PbBaiduMonitor";

    public static void switchMonitorPage(boolean isStart, Context context, String pageName) {
        PbLog.d(TAG, (isStart ? "page start: " : "page end: ") + pageName);
    }
}

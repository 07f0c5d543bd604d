package com.galrero.pbmobile.ytz;

import com.galrero.commutils.fileutils.PbLog;

/**
 * Stand-in that logs: stands in for the registration with the outside push service.
 * The push service is not rebuilt; the registration is only written to the log.
 */
public class PbYTZSystemParamManager {
    private static final String TAG = "PbYTZSystemParamManager";
    private static final PbYTZSystemParamManager instance = new PbYTZSystemParamManager();

    private PbYTZSystemParamManager() {
    }

    public static PbYTZSystemParamManager getInstance() {
        return instance;
    }

    /**
     * 注册推送服务
     */
    public void registerXg() {
        PbLog.d(TAG, "registerXg: push service registration (stand-in)");
    }
}

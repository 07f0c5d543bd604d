/*
 * Holds one eagerly created instance per process; each setUIHandler call overwrites the handler
 * and activity as a pair, so a page can clear both by passing nulls.
 */
package com.galrero.uimanager.data.fingerprint;

import android.app.Activity;
import android.os.Handler;

/**
 * 指纹登录管理：保存当前页面的 handler 和页面（页面恢复时设置，暂停时清空）。
 */
public class PbFingerPrintManager {
    private static final PbFingerPrintManager instance = new PbFingerPrintManager();

    private Handler mUIHandler;
    private Activity mActivity;

    private PbFingerPrintManager() {
    }

    public static PbFingerPrintManager getInstance() {
        return instance;
    }

    public void setUIHandler(Handler handler, Activity activity) {
        mUIHandler = handler;
        mActivity = activity;
    }
}

/*
 * Keeps one eagerly created instance for the whole process; setUIHandler replaces the stored
 * handler and activity together, so passing nulls clears both.
 */
package com.galrero.uimanager.data.cloudroom;

import android.app.Activity;
import android.os.Handler;

/**
 * 云课堂管理：保存当前页面的 handler 和页面（页面恢复时设置，暂停时清空）。
 */
public class PbCloudroomManager {
    private static final PbCloudroomManager instance = new PbCloudroomManager();

    private Handler mUIHandler;
    private Activity mActivity;

    private PbCloudroomManager() {
    }

    public static PbCloudroomManager getInstance() {
        return instance;
    }

    public void setUIHandler(Handler handler, Activity activity) {
        mUIHandler = handler;
        mActivity = activity;
    }
}

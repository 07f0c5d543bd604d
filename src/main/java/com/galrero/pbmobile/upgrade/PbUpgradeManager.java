/*
 * Keeps one process-wide instance holding the handler of the page in front; setUIHandler replaces
 * it, and null clears it.
 */
package com.galrero.pbmobile.upgrade;

import android.os.Handler;

/**
 * 升级管理：保存当前页面的 handler（页面恢复时设置，暂停时清空）。
 */
public class PbUpgradeManager {
    private static final PbUpgradeManager instance = new PbUpgradeManager();

    private Handler mUIHandler;

    private PbUpgradeManager() {
    }

    public static PbUpgradeManager getInstance() {
        return instance;
    }

    public void setUIHandler(Handler handler) {
        mUIHandler = handler;
    }
}

package com.galrero.pbmobile.trade;

import android.os.Message;

/**
 * 快捷反手操作类（登录类型 7 的账户）。
 * Nothing in the app starts a reversal on this manager, so no reversal is ever in progress and
 * every message is ignored at once, as PbKJFSManager.processMsg does with no reversal running.
 */
public class PbGjsKJFSManager {
    private static final PbGjsKJFSManager instance = new PbGjsKJFSManager();

    private PbGjsKJFSManager() {
    }

    public static PbGjsKJFSManager getInstance() {
        return instance;
    }

    /**
     * Returns at once: no reversal is in progress.
     */
    public void processMsg(Message msg) {
        return;
    }
}

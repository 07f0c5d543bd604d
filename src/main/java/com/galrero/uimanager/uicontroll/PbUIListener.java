/*
 * Holds one page's id and the handler its messages go to. Registering replaces any earlier
 * handler, and getHandler returns null before any registration or after unRegHandler.
 */
package com.galrero.uimanager.uicontroll;

import android.os.Handler;

/**
 * 一个页面的消息接收者：页面在前台时登记自己的Handler
 */
public class PbUIListener {
    private final int mPageId;
    private Handler mHandler;

    public PbUIListener(int pageId) {
        this.mPageId = pageId;
    }

    public int getPageId() {
        return mPageId;
    }

    /**
     * Synchronized like the getter, so a sender on another thread sees the latest handler.
     */
    public synchronized void regHandler(Handler handler) {
        mHandler = handler;
    }

    public synchronized void unRegHandler() {
        mHandler = null;
    }

    public synchronized Handler getHandler() {
        return mHandler;
    }
}

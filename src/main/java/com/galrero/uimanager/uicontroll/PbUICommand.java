/*
 * Carries one page-open request to PbUIManager.execUICommand, which reads all four fields. The
 * fields are final, so a command is built once and never changed.
 */
package com.galrero.uimanager.uicontroll;

import android.app.Activity;
import android.content.Intent;

/**
 * 页面跳转命令：目标页面号、发起的Activity、携带参数的Intent；
 * finishCaller为true时跳转后结束发起的Activity
 */
public class PbUICommand {
    public final int mPageId;
    public final Activity mActivity;
    public final Intent mIntent;
    public final boolean mFinishCaller;

    public PbUICommand(int pageId, Activity activity, Intent intent, boolean finishCaller) {
        this.mPageId = pageId;
        this.mActivity = activity;
        this.mIntent = intent;
        this.mFinishCaller = finishCaller;
    }
}

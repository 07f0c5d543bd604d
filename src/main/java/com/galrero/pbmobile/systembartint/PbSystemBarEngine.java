/*
 * Recolours the status bar of one activity with the app's blue colour resource, doing nothing when
 * built with a null activity.
 */
package com.galrero.pbmobile.systembartint;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.galrero.pbmobile.R;

/**
 * 状态栏着色.
 */
public class PbSystemBarEngine {

    private final Activity mActivity;

    public PbSystemBarEngine(Activity activity) {
        mActivity = activity;
    }

    /**
     * 状态栏涂成页面标题栏的蓝色.
     */
    public void setBlueStatusBarTint() {
        if (mActivity == null) {
            return;
        }
        Window window = mActivity.getWindow();
        // Clearing the translucent flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS are needed
        // for setStatusBarColor to take effect; that call needs API level 21 or later.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(mActivity.getResources().getColor(R.color.pb_status_bar_blue));
    }
}

/*
 * Two host-activity events, each passed the activity they concern.
 */
package com.galrero.pbmobile.utils;

import android.app.Activity;

/**
 * Activity生命周期回调（由 PbLifecycleFragment 报告）
 */
public interface PbInterfaceActivityLifeChanged {
    void onActivityResume(Activity activity);

    void onActivityStop(Activity activity);
}

/*
 * Sets up the process: stores itself as the global context, marks the app as not yet initialised,
 * finishes any leftover pages and initialises the preference and global-data singletons with
 * itself. It can also restart the app by opening the startup page in a fresh task.
 */
package com.galrero.pbmobile;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.galrero.commutils.fileutils.PbPreferenceEngine;
import com.galrero.pbmobile.startup.PbStartupActivity;
import com.galrero.uimanager.data.PbGlobalData;

/**
 * 应用入口：准备需要Context的单例
 */
public class PbApplication extends Application {

    /**
     * -1：进程已启动但应用未经启动页初始化（如被系统强杀后恢复）；1：已由启动页初始化
     */
    public static int APP_STATUS = -1;

    private static PbApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Reset on every onCreate, so a process restored by the system reads as uninitialised
        // until something sets 1.
        APP_STATUS = -1;
        // 新进程中没有存活的Activity（同一JVM中先前的应用实例留下的一并结束）
        PbActivityStack.getInstance().finishAllActivity();
        // Runs after sInstance is set, so getAppContext already returns this application during
        // these inits.
        PbPreferenceEngine.getInstance().init(this);
        PbGlobalData.getInstance().init(this);
    }

    public static Context getAppContext() {
        return sInstance;
    }

    /**
     * 重新初始化：在新的、清空的任务中打开启动页
     */
    public static void reInitApp() {
        Context context = getAppContext();
        // Before onCreate has run there is no context, and the restart is skipped without any
        // error.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, PbStartupActivity.class);
        // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TASK
        // removes that task's existing pages, so the startup page is left alone in it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}

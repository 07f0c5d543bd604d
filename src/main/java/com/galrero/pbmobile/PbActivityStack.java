/*
 * Keeps one lock-guarded stack of live activities for the process, with the most recently added
 * activity on top. Callers push an activity with addActivity and take it out with remove or
 * removeActivity. currentActivity peeks at the top. finishAllActivity and AppExit empty the stack
 * and finish each page, and AppExit may also end the process.
 */
package com.galrero.pbmobile;

import android.app.Activity;
import android.os.Build;
import android.os.Process;

import com.galrero.commutils.fileutils.PbLog;

import java.util.ArrayList;
import java.util.Stack;

/**
 * 存活Activity的堆栈管理：栈顶为当前Activity
 */
public class PbActivityStack {
    private static final String TAG = "PbActivityStack";
    /**
     * Created lazily inside the synchronized getInstance, so two threads racing on the first call
     * still share one instance.
     */
    private static PbActivityStack instance;

    private final Stack<Activity> activityStack = new Stack<>();

    private PbActivityStack() {
    }

    public static synchronized PbActivityStack getInstance() {
        if (instance == null) {
            instance = new PbActivityStack();
        }
        return instance;
    }

    /**
     * 入栈（已在栈中的不重复加入）
     */
    public synchronized void addActivity(Activity activity) {
        // An activity is kept at most once; adding it again does not move it to the top.
        if (activity != null && !activityStack.contains(activity)) {
            activityStack.push(activity);
        }
    }

    /**
     * 出栈（Activity finish时调用）
     */
    public synchronized void remove(Activity activity) {
        if (activity != null) {
            // Stack.remove(Object) removes the activity wherever it sits, not only from the top;
            // an activity not in the stack is ignored.
            activityStack.remove(activity);
        }
    }

    /**
     * 出栈（Activity销毁时调用）
     */
    public synchronized void removeActivity(Activity activity) {
        remove(activity);
    }

    /**
     * 当前Activity（栈顶）；栈空时为null
     */
    public synchronized Activity currentActivity() {
        if (activityStack.isEmpty()) {
            return null;
        }
        return activityStack.peek();
    }

    /**
     * 结束栈中所有Activity
     */
    public void finishAllActivity() {
        ArrayList<Activity> all;
        synchronized (this) {
            // The stack is copied and cleared under the lock, and pages are finished outside it. A
            // remove call made while pages finish then finds nothing to remove and cannot change
            // the list being walked.
            all = new ArrayList<>(activityStack);
            activityStack.clear();
        }
        // Walks from the last added down, so the newest page finishes first; pages already
        // finishing are skipped.
        for (int i = all.size() - 1; i >= 0; i--) {
            Activity activity = all.get(i);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * 退出应用：结束所有Activity；isBackground为false时在真机上结束进程
     * （Robolectric下只结束Activity，不结束JVM）
     */
    public void AppExit(boolean isBackground) {
        PbLog.d(TAG, "AppExit isBackground=" + isBackground);
        finishAllActivity();
        // The process is killed only for a foreground exit on a build whose fingerprint is not
        // "robolectric"; a background exit just finishes the pages.
        if (!isBackground && !"robolectric".equals(Build.FINGERPRINT)) {
            Process.killProcess(Process.myPid());
        }
    }
}

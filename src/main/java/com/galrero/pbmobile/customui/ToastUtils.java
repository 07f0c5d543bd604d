/*
 * Shows a short toast from any thread. Off the main thread it reposts itself to the main looper,
 * then uses the top activity or, if there is none, the application context.
 */
package com.galrero.pbmobile.customui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galrero.pbmobile.PbActivityStack;
import com.galrero.pbmobile.PbApplication;

/**
 * 短提示. 在当前(栈顶)页面上显示, 没有页面时用应用的 Context; 可在任何线程调用.
 */
public class ToastUtils {

    public static void showToast(final String msg) {
        // A null or empty message shows nothing, checked before any thread hop.
        if (msg == null || msg.isEmpty()) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The repost enters showToast again on the main thread, where the looper check passes
            // and the context is chosen at that moment.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showToast(msg);
                }
            });
            return;
        }
        Context context = PbActivityStack.getInstance().currentActivity();
        if (context == null) {
            context = PbApplication.getAppContext();
        }
        // Both can be null only before the application's onCreate has run; then no toast is shown.
        if (context == null) {
            return;
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}

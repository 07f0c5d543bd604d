/*
 * Shows a short text in a dialog on a live activity and schedules it to close AUTO_DISMISS_MILLIS
 * later, through the given handler or the main-thread one.
 */
package com.galrero.pbmobile.customui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.galrero.pbmobile.R;

/**
 * 自动消失的提示框: 显示一段文字, 经过 AUTO_DISMISS_MILLIS 后自行关闭.
 */
public class PbAutoDismissDialog {

    /**
     * Delay in milliseconds, so 2000 is two seconds.
     */
    public static final long AUTO_DISMISS_MILLIS = 2000;

    /**
     * 在 activity 上显示 msg, 到时由 handler 关闭(handler 为空时用主线程的 Handler).
     * activity 为空或正在关闭时什么也不做.
     */
    public static void autoDismiss(Activity activity, String msg, Handler handler) {
        if (!PbAlertDialog.canShow(activity)) {
            return;
        }
        TextView textView = (TextView) LayoutInflater.from(activity).inflate(R.layout.pb_auto_dismiss_dialog, null);
        textView.setText(msg == null ? "" : msg);

        final Dialog dialog = new Dialog(activity, R.style.AlertDialogStyle);
        dialog.setContentView(textView);
        // Touching outside closes it early; the delayed task then finds it not showing and does
        // nothing.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // The fallback posts to the main looper; a supplied handler runs the close on its own
        // looper.
        Handler poster = handler != null ? handler : new Handler(Looper.getMainLooper());
        poster.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }, AUTO_DISMISS_MILLIS);
    }
}

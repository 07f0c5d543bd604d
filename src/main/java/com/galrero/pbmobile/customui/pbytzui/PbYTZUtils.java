/*
 * Takes the "jData" object out of the bundle and, given a live activity and a non-empty message,
 * hands title and message to PbAlertDialog.showTip, so the result is a non-cancelable dialog with
 * one confirm button.
 */
package com.galrero.pbmobile.customui.pbytzui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.galrero.pbmobile.customui.PbAlertDialog;

import net.minidev.json.JSONObject;

/**
 * 在线消息（模块 90007 的推送）：jData 的 "Title"（可无）和 "Message" 显示在当前页面的对话框中。
 */
public class PbYTZUtils {

    public static void onLineMessage(Activity activity, Bundle bundle) {
        if (activity == null || activity.isFinishing() || bundle == null) {
            return;
        }
        // Anything stored under "jData" that is not a JSONObject makes this cast throw
        // ClassCastException.
        JSONObject jData = (JSONObject) bundle.getSerializable("jData");
        if (jData == null) {
            return;
        }
        String message = jData.getAsString("Message");
        // A push without text has nothing to show.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        String title = jData.getAsString("Title");
        // A null or empty title falls back to the default heading "消息".
        if (TextUtils.isEmpty(title)) {
            title = "消息";
        }
        PbAlertDialog.showTip(activity, title, message);
    }
}

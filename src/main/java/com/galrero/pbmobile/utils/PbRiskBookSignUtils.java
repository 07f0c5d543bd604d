/*
 * Turns a 6080 reply into one combined risk book dialog, and a 6081 reply into a toast or a tip
 * dialog. proc6080Response joins the ids of the unsigned rows with commas and their titles and
 * text with blank lines, then shows the dialog over the top activity of PbActivityStack. Agreeing
 * sends one 6081 request that carries all the ids at once. The cid is captured when the dialog is
 * built; the page id is read when the button is pressed.
 */
package com.galrero.pbmobile.utils;

import android.app.Activity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;

import com.galrero.commutils.strbuf.PbSTD;
import com.galrero.pbmobile.PbActivityStack;
import com.galrero.pbmobile.customui.PbAlertDialog;
import com.galrero.pbmobile.customui.ToastUtils;
import com.galrero.pbmobile.customui.pbytzui.PbRiskBookDialog;
import com.galrero.uimanager.data.PbJYDataManager;
import com.galrero.uimanager.uicontroll.PbUIManager;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * 风险揭示书签署：
 * 6080 应答列出账户的风险揭示书（每行 FIELD_ID 编号、FIELD_TITLE 标题、FIELD_CONTENT 正文、
 * FIELD_SIGNED 为 "1" 表示已签署）；有未签署的就在风险揭示书对话框中显示，用户同意后发 6081 签署请求；
 * 6081 应答是签署结果（字段 "1" 小于 0 为失败，"2" 为信息）。
 */
public class PbRiskBookSignUtils {
    public static final int FUNC_RISK_BOOK_SIGN = 6081;

    public static final String FIELD_ID = "RiskBookID";
    public static final String FIELD_TITLE = "RiskBookTitle";
    public static final String FIELD_CONTENT = "RiskBookContent";
    public static final String FIELD_SIGNED = "SignFlag";

    /**
     * Shows the unsigned risk books of the 6080 reply; nothing is shown when all are signed.
     */
    public static void proc6080Response(JSONArray data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        StringBuilder ids = new StringBuilder();
        StringBuilder text = new StringBuilder();
        for (Object obj : data) {
            if (!(obj instanceof JSONObject)) {
                continue;
            }
            JSONObject row = (JSONObject) obj;
            // Only the exact text "1" counts as signed; a missing flag or any other value leaves
            // the book to be shown.
            if ("1".equals(row.getAsString(FIELD_SIGNED))) {
                continue;
            }
            String id = row.getAsString(FIELD_ID);
            // A row without an id is skipped whole, title and content included, since nothing
            // could be sent to sign it.
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            // A separator goes before every entry but the first: two books give ids "A,B" and
            // texts split by one blank line.
            if (ids.length() > 0) {
                ids.append(",");
                text.append("\n\n");
            }
            ids.append(id);
            String title = row.getAsString(FIELD_TITLE);
            if (!TextUtils.isEmpty(title)) {
                text.append(title).append("\n");
            }
            String content = row.getAsString(FIELD_CONTENT);
            if (content != null) {
                text.append(content);
            }
        }
        if (ids.length() == 0) {
            return;
        }
        Activity activity = PbActivityStack.getInstance().currentActivity();
        // With no activity, or with one that is finishing, the reply is dropped; the dialog is not
        // kept back to show later.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final String bookIds = ids.toString();
        // Read now, so the sign request uses the cid that was current when the dialog opened, even
        // if it changes before the button is pressed.
        final int cid = PbJYDataManager.getInstance().getCurrentCid();
        new PbRiskBookDialog(activity).builder()
                .setCancelable(false)
                .setTitle("风险揭示书")
                .setMsgWithSpannableString(new SpannableString(text.toString()))
                .setNegativeButton("暂不签署", new View.OnClickListener() {
                    // Declining sends nothing, so the books stay unsigned. The dialog is not
                    // cancelable, so a button is the only way to close it.
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setPositiveButton("同意并签署", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject params = new JSONObject();
                        params.put(FIELD_ID, bookIds);
                        // Read at click time, so the reply goes to the page on top at that moment.
                        int pageId = PbUIManager.getInstance().getTopPageId();
                        PbJYDataManager.getInstance().Request_ListQuery(FUNC_RISK_BOOK_SIGN, pageId, pageId, cid, params.toJSONString());
                    }
                })
                .show();
    }

    /**
     * The sign result: a toast on success, the server's message in a dialog on failure.
     */
    public static void proc6081Response(JSONObject jData) {
        if (jData == null) {
            return;
        }
        int result = PbSTD.StringToInt(jData.getAsString("1"));
        // Any result of zero or above counts as success; only a negative value shows the failure
        // dialog.
        if (result >= 0) {
            ToastUtils.showToast("风险揭示书签署成功");
            return;
        }
        String message = jData.getAsString("2");
        if (TextUtils.isEmpty(message)) {
            message = "风险揭示书签署失败";
        }
        PbAlertDialog.showTip(PbActivityStack.getInstance().currentActivity(), "提示", message);
    }
}

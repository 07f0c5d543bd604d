/*
 * Dialog with a title, a message that may hold clickable spans, and up to two buttons, used
 * through builder and chained setters like PbAlertDialog. builder inflates the layout and creates
 * the Dialog, and show displays it only on a live activity. Buttons are bound through
 * PbAlertDialog.bindButton, so a click runs its listener and then dismisses. Title and message
 * visibility are set directly by their setters; only the buttons go through a visibility pass.
 */
package com.galrero.pbmobile.customui.pbytzui;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galrero.pbmobile.R;
import com.galrero.pbmobile.customui.PbAlertDialog;

/**
 * 风险揭示书/协议类对话框, builder 方式使用: 标题, 可含链接的正文, 一个或两个按钮.
 * 每个设置方法返回对话框本身; 按钮点击先执行监听, 再关闭对话框.
 */
public class PbRiskBookDialog {

    /**
     * Must be non-null, since builder inflates with it directly.
     */
    private final Context mContext;
    private Dialog mDialog;

    private TextView mTitleView;
    private TextView mMsgView;
    private Button mNegButton;
    private Button mPosButton;
    private View mBtnLine;

    /**
     * Read by applyButtons; the button setters set them to true, and nothing here resets them.
     */
    private boolean mShowPosBtn = false;
    private boolean mShowNegBtn = false;

    public PbRiskBookDialog(Context context) {
        mContext = context;
    }

    public PbRiskBookDialog builder() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.pb_risk_book_dialog, null);
        mTitleView = view.findViewById(R.id.tv_risk_title);
        mMsgView = view.findViewById(R.id.tv_risk_msg);
        mNegButton = view.findViewById(R.id.btn_risk_neg);
        mPosButton = view.findViewById(R.id.btn_risk_pos);
        mBtnLine = view.findViewById(R.id.v_risk_btn_line);

        mDialog = new Dialog(mContext, R.style.AlertDialogStyle);
        mDialog.setContentView(view);
        return this;
    }

    public PbRiskBookDialog setTitle(String title) {
        // A null or empty title hides the title view.
        boolean show = title != null && !title.isEmpty();
        mTitleView.setText(show ? title : "");
        mTitleView.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * 正文中带可点击的链接(ClickableSpan), 文本框需响应链接点击.
     */
    public PbRiskBookDialog setMsgWithSpannableString(SpannableString msg) {
        mMsgView.setText(msg);
        // Without LinkMovementMethod the spans are drawn but taps on them do nothing; the
        // transparent highlight avoids a coloured box on a pressed link.
        mMsgView.setMovementMethod(LinkMovementMethod.getInstance());
        mMsgView.setHighlightColor(android.graphics.Color.TRANSPARENT);
        return this;
    }

    public PbRiskBookDialog setCancelable(boolean cancel) {
        mDialog.setCancelable(cancel);
        return this;
    }

    public PbRiskBookDialog setPositiveButton(String text, final View.OnClickListener listener) {
        mShowPosBtn = true;
        return setButton(mPosButton, text, listener);
    }

    public PbRiskBookDialog setNegativeButton(String text, final View.OnClickListener listener) {
        mShowNegBtn = true;
        return setButton(mNegButton, text, listener);
    }

    private PbRiskBookDialog setButton(Button button, String text, final View.OnClickListener listener) {
        // Binds this dialog's dismiss, which does nothing when the dialog is not showing.
        PbAlertDialog.bindButton(button, text, listener, this::dismiss);
        applyButtons();
        return this;
    }

    public PbRiskBookDialog setPositiveButtonTXTColor(int color) {
        mPosButton.setTextColor(color);
        return this;
    }

    public PbRiskBookDialog setNegativeButtonTXTColor(int color) {
        mNegButton.setTextColor(color);
        return this;
    }

    public void show() {
        if (mDialog == null || !PbAlertDialog.canShow(mContext)) {
            return;
        }
        // Visibility is applied again here as well as after each button setter.
        applyButtons();
        mDialog.show();
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private void applyButtons() {
        mPosButton.setVisibility(mShowPosBtn ? View.VISIBLE : View.GONE);
        mNegButton.setVisibility(mShowNegBtn ? View.VISIBLE : View.GONE);
        // The divider shows only when both buttons do.
        mBtnLine.setVisibility(mShowPosBtn && mShowNegBtn ? View.VISIBLE : View.GONE);
    }
}

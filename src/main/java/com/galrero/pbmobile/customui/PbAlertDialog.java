/*
 * Reusable dialog whose layout holds a title, a message, a scrollable notice text, label/value
 * rows and up to two buttons. builder inflates the view and creates the Dialog. Each setter stores
 * its text plus a show flag, and applyLayout turns the flags into view visibility after every
 * change and again in show. show only displays on a live activity. bindButton and canShow are
 * static helpers that other dialogs also use.
 */
package com.galrero.pbmobile.customui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galrero.pbmobile.PbApplication;
import com.galrero.pbmobile.R;

import java.util.List;

/**
 * 通用提示对话框, builder 方式使用:
 * new PbAlertDialog(ctx).builder().setTitle(..).setMsg(..).setPositiveButton(..).show();
 * 每个设置方法返回对话框本身. 按钮点击先执行监听, 再关闭对话框.
 * 只设置了的部分(标题, 消息, 通知消息, 明细行, 按钮)才显示.
 */
public class PbAlertDialog {

    /**
     * May be the application context, in which case builder still works but show returns early,
     * because canShow needs an Activity.
     */
    private final Context mContext;
    /**
     * Null until builder() runs. Every setter dereferences the views or the dialog set there, so
     * calling one first throws NullPointerException.
     */
    private Dialog mDialog;

    private TextView mTitleView;
    private TextView mMsgView;
    private ScrollView mTzxxLayout;
    private TextView mTzxxView;
    private LinearLayout mRowsLayout;
    private Button mNegButton;
    private Button mPosButton;
    private View mBtnLine;

    /**
     * Read only by applyLayout; the rows have no flag, and their visibility follows their child
     * count.
     */
    private boolean mShowTitle = false;
    private boolean mShowMsg = false;
    private boolean mShowTzxx = false;
    private boolean mShowPosBtn = false;
    private boolean mShowNegBtn = false;

    public PbAlertDialog(Context context) {
        // A null context (no activity on the stack) falls back to the application, so the dialog
        // can still be built; show() skips it then.
        mContext = context != null ? context : PbApplication.getAppContext();
    }

    /**
     * 创建对话框及其视图, 必须在其它设置方法之前调用.
     */
    public PbAlertDialog builder() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.pb_alert_dialog, null);
        mTitleView = view.findViewById(R.id.tv_alert_title);
        mMsgView = view.findViewById(R.id.tv_alert_msg);
        mTzxxLayout = view.findViewById(R.id.sv_alert_tzxx);
        mTzxxView = view.findViewById(R.id.tv_alert_tzxx_msg);
        mRowsLayout = view.findViewById(R.id.llayout_alert_rows);
        mNegButton = view.findViewById(R.id.btn_alert_neg);
        mPosButton = view.findViewById(R.id.btn_alert_pos);
        mBtnLine = view.findViewById(R.id.v_alert_btn_line);

        mDialog = new Dialog(mContext, R.style.AlertDialogStyle);
        mDialog.setContentView(view);
        return this;
    }

    public PbAlertDialog setTitle(String title) {
        // A null or empty title hides the title view, whereas setMsg and setTzxxMsg show their
        // view even for empty text.
        mShowTitle = title != null && !title.isEmpty();
        mTitleView.setText(nonNull(title));
        applyLayout();
        return this;
    }

    public PbAlertDialog setMsg(String msg) {
        mShowMsg = true;
        mMsgView.setText(nonNull(msg));
        applyLayout();
        return this;
    }

    /**
     * 通知消息(可能很长): 左对齐, 可滚动.
     */
    public PbAlertDialog setTzxxMsg(String msg) {
        mShowTzxx = true;
        mTzxxView.setText(nonNull(msg));
        applyLayout();
        return this;
    }

    public PbAlertDialog setCancelable(boolean cancel) {
        mDialog.setCancelable(cancel);
        return this;
    }

    public PbAlertDialog setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public PbAlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        mShowPosBtn = true;
        return setButton(mPosButton, text, listener);
    }

    public PbAlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        mShowNegBtn = true;
        return setButton(mNegButton, text, listener);
    }

    private PbAlertDialog setButton(Button button, String text, final View.OnClickListener listener) {
        // Binds this dialog's dismiss, which itself does nothing when the dialog is not showing.
        bindButton(button, text, listener, this::dismiss);
        applyLayout();
        return this;
    }

    /**
     * The button shows text; a click runs the listener, then closes the dialog.
     */
    public static void bindButton(Button button, String text, final View.OnClickListener listener, Runnable dismiss) {
        button.setText(nonNull(text));
        // The listener runs before dismiss; if it throws, dismiss is not reached and the dialog
        // stays open.
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            }
            dismiss.run();
        });
    }

    /**
     * 只有"确认"按钮、不可取消的提示框.
     */
    public static void showTip(Context context, String title, String msg) {
        // Back key and outside touches cannot close it, so the confirm button, whose null listener
        // just closes the dialog, is the only way out.
        new PbAlertDialog(context).builder().setTitle(title).setMsg(msg).setCancelable(false)
                .setCanceledOnTouchOutside(false).setPositiveButton("确认", null).show();
    }

    public PbAlertDialog setPositiveButtonTXTColor(int color) {
        mPosButton.setTextColor(color);
        return this;
    }

    public PbAlertDialog setNegativeButtonTXTColor(int color) {
        mNegButton.setTextColor(color);
        return this;
    }

    /**
     * 自定义明细行: list 依次为 标签, 值, 标签, 值 ... 每一对显示为一行. 旧的行先被清掉.
     * 奇数个元素时最后一个标签的值为空.
     */
    public PbAlertDialog setSelfDefinedTenTxt(List<String> list) {
        // Old rows are removed first, so repeated calls replace the rows instead of appending.
        mRowsLayout.removeAllViews();
        if (list != null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Example: ["A","1","B"] gives row A/1 at i=0, then row B at i=2 with an empty value,
            // since 3 is not less than 3.
            for (int i = 0; i < list.size(); i += 2) {
                // Inflated against mRowsLayout so the row gets its layout params, but not
                // attached; addView below attaches it.
                View row = inflater.inflate(R.layout.pb_alert_dialog_row, mRowsLayout, false);
                TextView label = row.findViewById(R.id.tv_alert_row_label);
                TextView value = row.findViewById(R.id.tv_alert_row_value);
                label.setText(nonNull(list.get(i)));
                value.setText(i + 1 < list.size() ? nonNull(list.get(i + 1)) : "");
                mRowsLayout.addView(row);
            }
        }
        applyLayout();
        return this;
    }

    /**
     * 清空自定义明细行.
     */
    public PbAlertDialog reSetSelfDefinedTenTxt() {
        mRowsLayout.removeAllViews();
        applyLayout();
        return this;
    }

    /**
     * 复用前清空全部内容: 标题, 消息, 通知消息, 明细行和按钮.
     */
    public PbAlertDialog clear() {
        // Text colours, cancelable and outside-touch settings are left as they were.
        mShowTitle = false;
        mShowMsg = false;
        mShowTzxx = false;
        mShowPosBtn = false;
        mShowNegBtn = false;
        mTitleView.setText("");
        mMsgView.setText("");
        mTzxxView.setText("");
        mPosButton.setText("");
        mNegButton.setText("");
        // Buttons are hidden and have no click action until a button setter runs again.
        mPosButton.setOnClickListener(null);
        mNegButton.setOnClickListener(null);
        mRowsLayout.removeAllViews();
        applyLayout();
        return this;
    }

    public void show() {
        if (mDialog == null || !canShow(mContext)) {
            return;
        }
        // Layout is applied again here as well as after each setter.
        applyLayout();
        mDialog.show();
    }

    /**
     * A dialog needs the window of an activity that is not finishing or destroyed.
     */
    public static boolean canShow(Context context) {
        // A null context fails the instanceof test, so null gives false.
        return context instanceof Activity && !((Activity) context).isFinishing() && !((Activity) context).isDestroyed();
    }

    public void dismiss() {
        // Does nothing before builder or when the dialog is already closed.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    private void applyLayout() {
        mTitleView.setVisibility(mShowTitle ? View.VISIBLE : View.GONE);
        mMsgView.setVisibility(mShowMsg ? View.VISIBLE : View.GONE);
        mTzxxLayout.setVisibility(mShowTzxx ? View.VISIBLE : View.GONE);
        mRowsLayout.setVisibility(mRowsLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        mPosButton.setVisibility(mShowPosBtn ? View.VISIBLE : View.GONE);
        mNegButton.setVisibility(mShowNegBtn ? View.VISIBLE : View.GONE);
        // The divider between buttons shows only when both buttons do.
        mBtnLine.setVisibility(mShowPosBtn && mShowNegBtn ? View.VISIBLE : View.GONE);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}

/*
 * Logs an options account in with account and password and waits for the matching 6011 reply.
 * login sends the request and records its cid; the page handler passes 6011 replies to
 * onLoginReturn. onLoginReturn ignores any reply whose cid differs, then either shows an error or
 * stores the login and opens the options trade page. loginCid links the two steps; the button
 * stays disabled while it is set.
 */
package com.galrero.pbmobile.trade;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galrero.commutils.strbuf.PbSTD;
import com.galrero.pbmobile.PbBaseActivity;
import com.galrero.pbmobile.R;
import com.galrero.pbmobile.customui.PbAlertDialog;
import com.galrero.pbmobile.customui.PbHandler;
import com.galrero.pbmobile.customui.ToastUtils;
import com.galrero.uimanager.data.PbGlobalData;
import com.galrero.uimanager.data.PbJYDataManager;
import com.galrero.uimanager.uicontroll.PbUICommand;
import com.galrero.uimanager.uicontroll.PbUIManager;
import com.galrero.uimanager.uidefine.PbUIPageDef;

import net.minidev.json.JSONObject;

/**
 * 期权交易登录页（802002）：资金账号 + 交易密码，登录成功进入期权交易页，失败显示服务器的提示
 */
public class PbTradeLoginActivity extends PbBaseActivity implements View.OnClickListener {
    /** 期权登录类型 */
    public static final String LOGIN_TYPE_OPTION = "6";

    private EditText accountEdit;
    private EditText passwordEdit;
    private View loginButton;
    /** 正在登录的cid，-1 表示没有等待中的登录 */
    private int loginCid = -1;
    private String loginAccount;
    private String loginPwd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Page, owner and receiver ids and the handler are set before super.onCreate, so they are
        // in place when the base class setup runs; owner and receiver are then passed to
        // Request_Login.
        mPagerId = PbUIPageDef.PBPAGE_ID_TRADE_LOGIN;
        mOwner = mPagerId;
        mReceiver = mPagerId;
        mBaseHandler = new PbHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages that preHandleMessage does not pass on are dropped here.
                if (!preHandleMessage(msg)) {
                    return;
                }
                Bundle bundle = msg.getData();
                if (msg.what == 1000 && bundle.getInt("moduleId") == 90002 && bundle.getInt("functionNO") == 6011) {
                    // A jData that is not a JSONObject is passed as null, which onLoginReturn
                    // treats as a failure.
                    Object jData = bundle.get("jData");
                    onLoginReturn(bundle.getInt("reservId"), bundle.getLong("errorCode"),
                            jData instanceof JSONObject ? (JSONObject) jData : null);
                }
            }
        };
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSuccessfulCreate(Bundle savedInstanceState) {
        super.onSuccessfulCreate(savedInstanceState);
        setContentView(R.layout.pb_trade_login_activity);
        ((TextView) findViewById(R.id.tv_public_head_middle_name)).setText(R.string.IDS_Trade_Login_Title);
        findViewById(R.id.img_public_head_left_back).setOnClickListener(this);
        accountEdit = findViewById(R.id.pb_trade_login_account);
        passwordEdit = findViewById(R.id.pb_trade_login_password);
        loginButton = findViewById(R.id.pb_trade_login_btn);
        loginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.img_public_head_left_back) {
            finish();
        } else if (id == R.id.pb_trade_login_btn) {
            login();
        }
    }

    private void login() {
        // The account is trimmed but the password is kept as typed, so spaces inside it count.
        String account = accountEdit.getText().toString().trim();
        String pwd = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(pwd)) {
            ToastUtils.showToast(getString(R.string.IDS_Trade_Login_Empty));
            return;
        }
        // A negative cid means the request was not sent; the generic failure tip shows and no
        // reply is awaited.
        int cid = PbJYDataManager.getInstance().Request_Login(LOGIN_TYPE_OPTION, account, pwd, mOwner, mReceiver);
        if (cid < 0) {
            showLoginError(null);
            return;
        }
        // The cid, account and password are kept so the reply can be matched and the login stored.
        loginCid = cid;
        loginAccount = account;
        loginPwd = pwd;
        // Disabled until the matching reply arrives, so a second login cannot start meanwhile.
        loginButton.setEnabled(false);
    }

    /**
     * 6011 登录应答：errorCode 非负且结果码（"1"）非负为成功
     */
    private void onLoginReturn(int cid, long errorCode, JSONObject jData) {
        // A reply with no pending login or with another cid, such as a reconnect's 6011, is
        // ignored.
        if (loginCid < 0 || cid != loginCid) {
            return;
        }
        // The pending state is cleared before the outcome is checked, so both success and failure
        // re-enable the button.
        loginCid = -1;
        loginButton.setEnabled(true);
        // Example: errorCode 0 with "1" = "0" succeeds; errorCode 0 with "1" = "-3" fails and
        // shows field "2".
        boolean success = errorCode >= 0 && jData != null && PbSTD.StringToInt(jData.getAsString("1")) >= 0;
        if (!success) {
            showLoginError(jData == null ? null : jData.getAsString("2"));
            return;
        }
        // The login type string "6" is stored as the int 6.
        PbGlobalData.getInstance().setLoginInfo(loginAccount, PbSTD.StringToInt(LOGIN_TYPE_OPTION), loginPwd);
        // This page is not finished here, so it stays beneath the options page.
        PbUIManager.getInstance().execUICommand(new PbUICommand(PbUIPageDef.PBPAGE_ID_TRADE_OPTION, this, new Intent(), false));
    }

    private void showLoginError(String message) {
        // An empty or null server message falls back to the generic failure string.
        PbAlertDialog.showTip(this, "提示", TextUtils.isEmpty(message) ? getString(R.string.IDS_Trade_Login_Failed) : message);
    }
}

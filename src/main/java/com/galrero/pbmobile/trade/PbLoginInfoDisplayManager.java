/*
 * Filters the shared message stream down to a successful login reply shown while the trade login
 * page is on top, and toasts the server's message text. Any other message, failed reply or page
 * leaves it silent.
 */
package com.galrero.pbmobile.trade;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.galrero.commutils.strbuf.PbSTD;
import com.galrero.pbmobile.customui.ToastUtils;
import com.galrero.uimanager.uicontroll.PbUIManager;
import com.galrero.uimanager.uidefine.PbUIPageDef;

import net.minidev.json.JSONObject;

/**
 * 登录信息显示：交易登录页（802002）收到登录成功应答（6011）时，显示服务器返回的登录信息（字段 "2"）。
 * Every message passes here first (PbHandler.preHandleMessage). The 6011 replies of reconnect
 * steps arrive on other pages and show nothing.
 */
public class PbLoginInfoDisplayManager {
    private static final PbLoginInfoDisplayManager instance = new PbLoginInfoDisplayManager();

    private PbLoginInfoDisplayManager() {
    }

    public static PbLoginInfoDisplayManager getInstance() {
        return instance;
    }

    public void preHandleMessage(Message msg) {
        // Only message type 1000 carries module replies; others, and null, return at once.
        if (msg == null || msg.what != 1000) {
            return;
        }
        Bundle bundle = msg.getData();
        // Module 90002 with function 6011 is the login reply; all other replies are ignored.
        if (bundle.getInt("moduleId") != 90002 || bundle.getInt("functionNO") != 6011) {
            return;
        }
        if (PbUIManager.getInstance().getTopPageId() != PbUIPageDef.PBPAGE_ID_TRADE_LOGIN) {
            return;
        }
        // A negative errorCode or a negative result code in field "1" is a failed login, which
        // shows nothing here.
        if (bundle.getLong("errorCode") < 0) {
            return;
        }
        JSONObject jData = (JSONObject) bundle.getSerializable("jData");
        if (jData == null || PbSTD.StringToInt(jData.getAsString("1")) < 0) {
            return;
        }
        String info = jData.getAsString("2");
        // An empty or missing field "2" gives no toast.
        if (!TextUtils.isEmpty(info)) {
            ToastUtils.showToast(info);
        }
    }
}

package com.galrero.pbmobile.register;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galrero.commutils.fileutils.PbLog;
import com.galrero.h5browser.engine.impl.PbH5Utils;
import com.galrero.hqunit.PbHQService;

import net.minidev.json.JSONObject;

/**
 * 云认证/注册管理：
 * 行情连接因认证失效断开时，通过页面的 PbHandler 重新进行云认证（消息 2000），
 * 认证结束后重新连接行情模块。
 */
public class PbRegisterManager {
    private static final String TAG = "PbRegisterManager";
    /**
     * The message that starts cloud certification in PbHandler.
     */
    public static final int MSG_CLOUD_CERTIFY = 2000;

    private static final PbRegisterManager instance = new PbRegisterManager();

    /**
     * Handler of the page on top; set on resume and cleared on pause, so certification only
     * runs through a page the user can see.
     */
    private Handler mUIHandler;

    private PbRegisterManager() {
    }

    public static PbRegisterManager getInstance() {
        return instance;
    }

    public void setUIHandler(Handler handler) {
        mUIHandler = handler;
    }

    /**
     * 行情断开（认证失效）后重新认证：向当前页面的 handler 发 2000 消息，err 为 0 时 PbHandler
     * 用登录信息请求云认证（游客则直接重连）。No page handler means no page is shown; nothing is
     * sent then.
     */
    public void doCertifyWhenDisconnect() {
        Handler handler = mUIHandler;
        if (handler == null) {
            PbLog.d(TAG, "doCertifyWhenDisconnect: no page handler, certification not started");
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = MSG_CLOUD_CERTIFY;
        Bundle bundle = new Bundle();
        JSONObject jData = new JSONObject();
        jData.put("err", 0);
        jData.put("data", "");
        bundle.putSerializable("jData", jData);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * 认证结束后重新连接行情。certified: true after a successful cloud certification, false for a
     * guest who logs in without it.
     */
    public void doLogin(boolean certified) {
        PbLog.d(TAG, "doLogin, certified:" + certified);
        PbHQService service = (PbHQService) PbH5Utils.queryModule("PbModuleHQ");
        if (service == null) {
            PbLog.d(TAG, "doLogin: quote module unavailable");
            return;
        }
        service.HQReConnect(-1);
    }
}

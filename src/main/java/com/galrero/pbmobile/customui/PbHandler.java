/*
 * Pre-screens each Message handed to preHandleMessage. It first feeds the message to any extra
 * processors and to the login-info, per-login-type and trade-network managers. It then switches on
 * msg.what and on the bundle's moduleId and functionNO to show dialogs, toasts and order banners,
 * and returns a boolean to its caller. Trade-link errors travel as what-2001 messages built by
 * dispatchNetMsg, from outside or from the progress timer, and end in a reconnect-or-logout dialog
 * whose reconnect button starts that timer again. Cloud certification goes over HTTP and reports
 * its failures back as what-2000 messages. The progress dialog and timer, the network error
 * dialog, the abnormal-login flag and the banner window live in single instance fields shared by
 * all these paths.
 */
package com.galrero.pbmobile.customui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galrero.commutils.fileutils.PbLog;
import com.galrero.commutils.fileutils.PbPreferenceEngine;
import com.galrero.commutils.httputils.PbAsyncHttpClient;
import com.galrero.commutils.httputils.PbAsyncHttpResponseHandler;
import com.galrero.commutils.httputils.PbRequestParams;
import com.galrero.commutils.strbuf.PbSTD;
import com.galrero.h5browser.engine.impl.PbH5Utils;
import com.galrero.hqunit.PbNameTable;
import com.galrero.hqunit.PbNameTableItem;
import com.galrero.pbmobile.PbActivityStack;
import com.galrero.pbmobile.PbBaseActivity;
import com.galrero.pbmobile.R;
import com.galrero.pbmobile.customui.pbytzui.PbYTZUtils;
import com.galrero.pbmobile.home.PbBaseMainActivity;
import com.galrero.pbmobile.register.PbRegisterManager;
import com.galrero.pbmobile.trade.PbGjsKJFSManager;
import com.galrero.pbmobile.trade.PbKJFSManager;
import com.galrero.pbmobile.trade.PbLoginInfoDisplayManager;
import com.galrero.pbmobile.trade.PbXhKJFSManager;
import com.galrero.pbmobile.trade.ProfitCheckManager;
import com.galrero.pbmobile.trade.reconnect.PbTradeNetworkManager;
import com.galrero.pbmobile.trade.tradedetailpages.PbTradeDetailActivity;
import com.galrero.pbmobile.utils.PbAutoRefreshHqWithNetworkInter;
import com.galrero.pbmobile.utils.PbMsgPreProcessor;
import com.galrero.pbmobile.utils.PbRiskBookSignUtils;
import com.galrero.pbmobile.utils.PbStockSigningListReader;
import com.galrero.uimanager.data.PbGlobalData;
import com.galrero.uimanager.data.PbHQDataManager;
import com.galrero.uimanager.data.PbJYDataManager;
import com.galrero.uimanager.data.PbTradeData;
import com.galrero.uimanager.data.PbUser;
import com.galrero.uimanager.data.tools.PbDataTools;
import com.galrero.uimanager.uicontroll.PbUICommand;
import com.galrero.uimanager.uicontroll.PbUIManager;
import com.galrero.uimanager.uidefine.PbUIPageDef;

import java.util.Timer;
import java.util.TimerTask;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Extends Handler, so the messages it sends itself and the runnables it posts run on the Looper
 * this instance was created with. Each dialog and banner it builds is attached to
 * PbActivityStack's current activity at the moment it is built.
 */
public class PbHandler extends Handler {

    /**
     * Loading dialog used by showProgress while a reconnect is running; closePbHandlerProgress
     * sets it back to null only when it was showing.
     */
    private Dialog progressDialog;

    /**
     * Drives a SchTimerTask once per second. It is cancelled when a new progress starts, when a
     * 6011 reply succeeds, or by the task itself when it finishes.
     */
    private Timer progressTimer;
    /**
     * The single reconnect-or-logout dialog. Either of its buttons and a successful 6011 reply set
     * it to null, so the next error builds a new one.
     */
    private PbAlertDialog netErrorDialog;

    /**
     * Bundle key under which dispatchNetMsg stores the error text that case 2001 passes on to
     * showNetErrorDialog.
     */
    public static final String MSG_KEY_CONNECT_ERROR = "36663";
    /**
     * Set once the abnormal-login dialog is shown and cleared only by its button, so repeated
     * error replies cannot stack a second copy.
     */
    boolean abnormalLoginShowing = false;

    /**
     * Same as the varargs form with no extra processors, so only the fixed managers see the
     * message before the switch.
     */
    public boolean preHandleMessage(Message msg) {
        return preHandleMessage(msg, new PbMsgPreProcessor[0]);
    }

    /**
     * Every manager call before the switch runs for every message, whatever value is returned
     * later. Processors run first, in array order, and null entries are skipped. Inside the
     * switch, the default branch and most filter checks return true; each other return value is
     * chosen per branch below.
     */
    public boolean preHandleMessage(Message msg, PbMsgPreProcessor... processors) {

        if (processors != null && processors.length > 0) {
            for (PbMsgPreProcessor processor : processors) {
                if (processor != null) {
                    processor.preHandleMsg(msg);
                }
            }
        }

        PbLoginInfoDisplayManager.getInstance().preHandleMessage(msg);

        // The login type of the current account, not of the message's reservId, picks which one of
        // the three per-type managers also sees the message. Any other type reaches none of them.
        int cid = PbJYDataManager.getInstance().getCurrentCid();
        String loginType = PbJYDataManager.getInstance().getLoginTypeByCid(cid);
        if ("6".equals(loginType)) {
            PbKJFSManager.getInstance().processMsg(msg);
        }
        if ("7".equals(loginType)) {
            PbGjsKJFSManager.getInstance().processMsg(msg);
        }
        if ("10".equals(loginType)) {
            PbXhKJFSManager.getInstance().processMsg(msg);
        }

        // Runs after the per-type managers and before the switch, so the trade network manager
        // sees every message, including the ones the switch ignores.
        PbTradeNetworkManager.getInstance().preHandleMsg(msg);

        // Bundle.getInt returns 0 for an absent key, so a message without moduleId or functionNO
        // simply matches none of the id tests below.
        Bundle bundle = msg.getData();
        if (bundle != null) {
            int moduleId = bundle.getInt("moduleId");
            int reservId = bundle.getInt("reservId");
            PbLog.d(PbHandler.class.getSimpleName(), "preHandleMessage:" + reservId);
            int owner = bundle.getInt("owner");
            int recver = bundle.getInt("recver");
            int functionNo = bundle.getInt("functionNO");

            switch (msg.what) {
                case 1: {
                    // Applies only to module 90000 replies that carry an ErrID. For example ErrID
                    // "-1000" or "-1500" starts certification and returns false. ErrID "-999", an
                    // empty ErrID or a missing jData falls through to true.
                    if (moduleId == 90000 && bundle != null) {
                        JSONObject jData = (JSONObject) bundle.getSerializable("jData");
                        if (jData != null) {
                            String strErrId = jData.getAsString("ErrID");
                            if (strErrId != null && !strErrId.isEmpty()) {
                                int nOwnerErrId = PbSTD.StringToInt(strErrId);
                                if (nOwnerErrId <= -1000) {
                                    PbRegisterManager.getInstance().doCertifyWhenDisconnect();
                                    return false;
                                }
                            }
                        }
                    }
                    return true;

                }
                case 504://登录账户超时
                {
                    // Only shows the dialog; the account cleanup waits for its confirm button, as
                    // done in procMsgJYLoginTimeout.
                    procMsgJYLoginTimeout();
                    return true;
                }

                case 1000: {
                    JSONObject jData = (JSONObject) bundle.get("jData");
                    // Applies to module 90002 replies whose reservId belongs to an account of
                    // login type "10". An errorCode of -7, stored as a long and narrowed to int,
                    // raises the abnormal-login dialog. Processing then goes on to the functionNO
                    // checks below.
                    if (moduleId == 90002) {
                        String loginTp = PbJYDataManager.getInstance().getLoginTypeByCid(reservId);
                        if (!TextUtils.isEmpty(loginTp) && loginTp.equalsIgnoreCase("10")) {
                            int errCode = (int) bundle.getLong("errorCode");
                            if (errCode == -7) {
                                showAbnormalLoginDialog();
                            }
                        }
                    }

                    // 6011 replies are ignored while the trade login page is on top or when there
                    // is no jData; both cases return true.
                    if (functionNo == 6011) {
                        int pageId = PbUIManager.getInstance().getTopPageId();
                        if (pageId == PbUIPageDef.PBPAGE_ID_TRADE_LOGIN) {
                            return true;
                        }
                        if (jData == null) {
                            return true;
                        }
                        // Field "1" holds the result code. Zero or more counts as success, so "0"
                        // takes the success branch and "-3" takes the failure branch.
                        double resultCode = PbSTD.StringToInt(jData.getAsString("1"));
                        if (resultCode >= 0) {
                            int reservCid = bundle.getInt("reservId");

                            // Cancelling here stops SchTimerTask from later raising a -1 error for
                            // a link that has already answered.
                            if (progressTimer != null) {
                                progressTimer.cancel();
                            }
                            // The answering cid leaves the global cid list once its reply
                            // succeeds.
                            PbGlobalData.getInstance().removeCid(reservCid);

                            // Dropping the reference means the next error builds a new dialog
                            // instead of reusing one bound to an older reservId.
                            netErrorDialog = null;

                            // Sends a 6040 list query for the same owner, receiver and reservId
                            // with an empty extra string, then closes the progress. Returns false.
                            PbJYDataManager.getInstance().Request_ListQuery(6040, owner, recver, reservId, "");
                            closePbHandlerProgress();
                            return false;
                        } else {
                            // A negative result only closes the progress; the timer keeps running
                            // and the cid stays in the list.
                            closePbHandlerProgress();
                            return false;
                        }
                    } else if (functionNo == 6091) {
                        // Handles 6091 replies with a code of zero or more in field "1". Field
                        // "190" of each data item is joined in order, with no separator, into one
                        // notice dialog whose button listener does nothing itself. Items without
                        // "190" add nothing. Every outcome of this branch returns false.
                        if (jData != null) {
                            double resultCode = PbSTD.StringToInt((String) jData.get("1"));
                            if (resultCode < 0) {
                                return false;
                            }
                            JSONArray array = (JSONArray) jData.get("data");
                            if (array != null && array.size() > 0) {
                                StringBuilder sb = new StringBuilder();
                                for (Object obj : array) {
                                    JSONObject object = (JSONObject) obj;
                                    String tzxx = object.getAsString("190");
                                    if (tzxx != null) {
                                        sb.append(tzxx);
                                    }
                                }
                                PbAlertDialog dialog = new PbAlertDialog(PbActivityStack.getInstance().currentActivity());
                                dialog.builder().setTzxxMsg(sb.toString()).setCancelable(false)
                                        .setCanceledOnTouchOutside(false)
                                        .setNegativeButton("确认", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        }).show();
                                return false;
                            }
                        }
                        return false;
                    } else if (functionNo == 6080) {
                        // 6080 passes the "data" array and 6081 the whole jData to
                        // PbRiskBookSignUtils; both return true.
                        PbRiskBookSignUtils.proc6080Response((JSONArray) jData.get("data"));
                        return true;
                    } else if (functionNo == 6081) {
                        PbRiskBookSignUtils.proc6081Response(jData);
                        return true;
                    } else if (functionNo == 6402) {
                        // 6402 reads field "284" of the first data item into the signing list
                        // reader. An empty array passes an empty string instead. A null first item
                        // is swapped for an empty JSONObject, so the lookup still runs.
                        JSONArray data = (JSONArray) jData.get("data");
                        JSONObject obj = null;
                        if (data.size() > 0) {
                            obj = (JSONObject) data.get(0);
                            if (obj == null) {
                                obj = new JSONObject();
                            }
                            PbStockSigningListReader.getInstance().parseString(obj.getAsString("284"));
                            return true;
                        } else {
                            PbStockSigningListReader.getInstance().parseString("");
                        }
                    } else if (functionNo == 6107 && bundle.getInt("requestNO") == PbJYDataManager.getInstance().mXQZPRequestCode) {
                        JSONArray data = (JSONArray) jData.get("data");
                        if (data != null && data.size() > 0) {
                            PbXQZPDialog XQZPDialog = new PbXQZPDialog(PbActivityStack.getInstance().currentActivity());
                            XQZPDialog.showWithData(data);

                            return true;
                        }
                    }

                    return true;
                }
                // Module 90007 pushes go to PbYTZUtils. Module 90002 pushes with function 56005,
                // 6020 or 56103 become order banners through processPopWindow.
                case 1002: {
                    if (moduleId == 90007) {
                        PbYTZUtils.onLineMessage(PbActivityStack.getInstance().currentActivity(), bundle);
                    } else if (moduleId == 90002) {
                        if (functionNo == 56005
                                || functionNo == 6020
                                || functionNo == 56103) {
                            JSONObject pushData = (JSONObject) bundle.get("jData");
                            processPopWindow(pushData);

                        }
                    }
                    // Checked for any module, after the branches above. Function 56003 or 6091
                    // with jData asks the current activity, cast to PbBaseActivity, to show a
                    // notice dialog, and returns false. Anything else reaching here returns true.
                    if (functionNo == 56003 || functionNo == 6091) {
                        JSONObject pushData = (JSONObject) bundle.get("jData");
                        if (pushData != null) {
                            ((PbBaseActivity) PbActivityStack.getInstance().currentActivity()).processPushNoticeDialog(pushData);

                            return false;
                        }
                    }
                    return true;
                }
                case 1004: {//状态消息
                    // Status messages are ignored while the trade login page is on top, and also
                    // for module 90002.
                    int nStatus = bundle.getInt("status");
                    if (PbUIManager.getInstance().getTopPageId() == PbUIPageDef.PBPAGE_ID_TRADE_LOGIN) {
                        return true;
                    }
                    if (bundle == null) {
                        return true;
                    } else if (moduleId == 90002) {
                        return true;
                    }

                    // For module 90007, status 2100 and status -2100 both return false; any other
                    // status returns true.
                    if (moduleId == 90007) {
                        JSONObject pushData = (JSONObject) bundle.get("jData");
                        if (null != pushData) {
                            pushData.getAsString("Success");
                            pushData.getAsString("ErrorCode");
                            pushData.getAsString("Message");
                        }
                        if (nStatus == 2100) {
                            return false;
                        }
                        return nStatus != -2100;
                    } else if (moduleId == 90000 && bundle.getInt("status") == 20) {
                        Activity currentActivity = PbActivityStack.getInstance().currentActivity();
                        if (currentActivity != null && currentActivity instanceof PbAutoRefreshHqWithNetworkInter) {
                            ((PbAutoRefreshHqWithNetworkInter) currentActivity).requestHqPush();
                            PbLog.d("==>网络重新连接,准备重新订阅行情信息...");
                            return true;
                        }
                    }
                    return true;
                }
                case 1003: {//委托响应超时
                    // The toast appears only for module 90002, only off the trade login page and
                    // only while an activity is on the stack. Every path here returns true.
                    if (PbUIManager.getInstance().getTopPageId() == PbUIPageDef.PBPAGE_ID_TRADE_LOGIN) {
                        return true;
                    }
                    if (moduleId != 90002) {
                        return true;
                    }
                    if (PbActivityStack.getInstance().currentActivity() == null) {
                        return true;
                    }
                    ToastUtils.showToast("委托响应超时，请稍后查看委托");
                    return true;
                }
                // A guest login ignores the payload and calls doLogin(false). An empty or missing
                // jData breaks out to the final return false without doing anything.
                case 2000: {
                    JSONObject jData = (JSONObject) bundle.getSerializable("jData");
                    if (PbGlobalData.getInstance().isGuestLogin()) {
                        PbRegisterManager.getInstance().doLogin(false);
                        return false;
                    }
                    if (jData != null && !jData.isEmpty()) {
                        String data = jData.getAsString("data");
                        // A missing "err" counts as 0, so the certification branch runs. A missing
                        // "data" becomes an empty message.
                        Number number = jData.getAsNumber("err");
                        int err = number != null ? number.intValue() : 0;
                        if (data == null) {
                            data = "";
                        }
                        // A negative err shows "data" as the message and offers a restart after
                        // 500 ms.
                        if (err < 0) {
                            PbAlertDialog alert = new PbAlertDialog(PbActivityStack.getInstance().currentActivity());
                            alert.builder().setTitle("提示").setMsg(data).setCancelable(false)
                                    .setCanceledOnTouchOutside(false)
                                    .setNegativeButton("重新认证", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The 500 ms delay is posted on this handler, so
                                            // reboot runs on its Looper after the click handler
                                            // has returned.
                                            postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    PbH5Utils.reboot(PbActivityStack.getInstance().currentActivity());
                                                }
                                            }, 500);
                                        }
                                    }).show();
                        } else {
                            // An err of 0 or more lands here and starts a certification request.
                            // loginWithCloudCertify posts its failures with err -1.
                            loginWithCloudCertify(PbGlobalData.getInstance().getLoginName(), PbGlobalData.getInstance().getLoginType(), PbGlobalData.getInstance().getLoginPwd());
                        }
                        return false;
                    }
                    break;
                }
                // Handles the errors built by dispatchNetMsg. A negative err keeps the reservId in
                // the JY cid list and shows the reconnect-or-logout dialog with the text stored
                // under MSG_KEY_CONNECT_ERROR. A non-negative err breaks out to return false.
                case 2001: {
                    int err = bundle.getInt("err");
                    if (err < 0) {
                        PbLog.d(PbHandler.class.getSimpleName(), "err:" + reservId);
                        PbGlobalData.getInstance().keepCidForJY(reservId);
                        showNetErrorDialog(owner, recver, reservId, bundle.getString(MSG_KEY_CONNECT_ERROR));
                        return false;
                    }
                    break;
                }
                // Any what value not listed above is left to the caller with true.
                default:
                    return true;
            }
            // Reached only through the break in case 2000 or case 2001.
            return false;
        }
        return true;
    }

    /**
     * Shows one modal dialog whose only button clears the flag and logs out through
     * logoutSpotAccount. While it is up, further calls return at once.
     */
    private void showAbnormalLoginDialog() {
        if (abnormalLoginShowing) {
            return;
        }
        PbAlertDialog dialog = new PbAlertDialog(PbActivityStack.getInstance().currentActivity());
        dialog.builder().setTitle("提示").setMsg("账号正在异地登录!").setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositiveButton("退出登录", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        abnormalLoginShowing = false;
                        logoutSpotAccount();
                    }
                }).show();
        abnormalLoginShowing = true;
    }

    /**
     * Without a current user nothing happens. Otherwise it logs out that user's cid, clears the
     * profit contract map and the current cid, and turns off the login-refresh flag. Only after
     * that does it navigate from the current activity to the trade login page.
     */
    protected void logoutSpotAccount() {
        PbUser user = PbJYDataManager.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        Integer cid = user.getCid();
        PbJYDataManager.getInstance().logoutAccount(cid);
        ProfitCheckManager.getInstance().clearContractMap();
        PbJYDataManager.getInstance().clearCurrentCid();
        PbJYDataManager.getInstance().mIsNeedLoginRefresh = false;
        Intent intent = new Intent();
        intent.putExtra("pageId", PbUIPageDef.PBPAGE_ID_TRADE_LOGIN);
        PbUICommand command = new PbUICommand(PbUIPageDef.PBPAGE_ID_TRADE_LOGIN, PbActivityStack.getInstance().currentActivity(), intent, false);
        PbUIManager.getInstance().execUICommand(command);
    }

    /**
     * Short form with no text, so the five-argument form falls back to its default message.
     */
    public void dispatchNetMsg(int err, int owner, int recver, int reservId) {
        dispatchNetMsg(err, owner, recver, reservId, null);
    }

    /**
     * Only a negative err produces a message; zero or more returns before anything is built. The
     * message is queued with sendMessage, so the timer thread can call this and the message still
     * reaches this handler's Looper. It carries what 2001 and moduleId 90002, which match case
     * 2001 in preHandleMessage.
     */
    public void dispatchNetMsg(int err, int owner, int recver, int reservId, String errmsg) {
        if (err >= 0) return;
        Message msg;

        PbLog.d("原生发送了交易连接出错的msg!!!!===== owner==" + owner);

        msg = obtainMessage();
        msg.what = 2001;
        Bundle bundle = new Bundle();
        bundle.putString("data", "");
        bundle.putInt("err", err);
        bundle.putInt("moduleId", 90002);
        bundle.putInt("owner", owner);
        bundle.putInt("recver", recver);
        bundle.putInt("reservId", reservId);
        // A null or empty errmsg falls back to the default text.
        bundle.putString(MSG_KEY_CONNECT_ERROR, TextUtils.isEmpty(errmsg) ? "交易连接出错" : errmsg);

        msg.setData(bundle);
        sendMessage(msg);
    }

    /**
     * Closes any showing loading dialog, then shows a non-cancelable one over the current
     * activity. Any previous timer is replaced by a new SchTimerTask that first runs after 1000 ms
     * and then every 1000 ms.
     */
    protected void showProgress(int owner, int recver, int reservId) {
        closePbHandlerProgress();
        if (progressDialog == null) {
            progressDialog = new Dialog(PbActivityStack.getInstance().currentActivity(), R.style.AlertDialogStyle);
            progressDialog.setContentView(R.layout.pb_list_loading);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = new Timer();
        progressTimer.schedule(new SchTimerTask(progressTimer, owner, recver, reservId), 1000, 1000);
    }

    /**
     * Does nothing unless the dialog is showing. A dialog that was built but is hidden stays in
     * the field, and showProgress shows it again instead of building a new one.
     */
    protected void closePbHandlerProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Runs on the Timer's own thread, so its UI work is posted back to this handler and its error
     * goes out through dispatchNetMsg's sendMessage. It holds its timer so it can cancel itself
     * when done.
     */
    class SchTimerTask extends TimerTask {
        public SchTimerTask(Timer timer, int owner, int recver, int reservId) {
            this.timer = timer;
            this.owner = owner;
            this.recver = recver;
            this.reservId = reservId;
        }

        Timer timer;
        int owner;
        int recver;
        /**
         * Counts runs. With the 1000 ms period, tick 20 falls about 20 seconds after showProgress.
         */
        int tickCount = 0;
        int reservId;

        @Override
        public void run() {
            // While JY cids remain, nothing happens until tick 20. At that tick the progress
            // closes, a -1 error is dispatched for the saved reservId and the timer stops. If the
            // cid list is empty on any tick, the progress closes and the timer stops. The
            // dispatchNetMsg(0, ...) call in that branch sends nothing, because its err is not
            // negative.
            tickCount++;
            if (PbGlobalData.getInstance().getJYCidArray().size() > 0 && tickCount >= 20) {
                PbLog.d(PbHandler.class.getSimpleName(), "dispatchNetMsg:-1");
                post(new Runnable() {
                    @Override
                    public void run() {
                        closePbHandlerProgress();
                    }
                });
                dispatchNetMsg(-1, owner, recver, reservId);
                timer.cancel();
            } else if (PbGlobalData.getInstance().getJYCidArray().size() == 0) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        closePbHandlerProgress();
                    }
                });
                dispatchNetMsg(0, owner, recver, 0);
                timer.cancel();
            }
        }
    }

    /**
     * Closes the loading dialog first. A showing dialog only gets its text replaced, and its
     * buttons stay bound to the owner, receiver and reservId it was built with. A dialog that
     * exists but is hidden is shown again exactly as it was built.
     */
    protected void showNetErrorDialog(final int owner, final int recver, final int reservId, String msg) {
        closePbHandlerProgress();
        if (netErrorDialog != null && netErrorDialog.isShowing()) {//正在显示对话框
            if (netErrorDialog.isShowing()) {
                netErrorDialog.setMsg(msg);
            }
        } else {
            // Either button drops the dialog, so the next error builds one with its own message and
            // reservId.
            if (netErrorDialog == null) {
                netErrorDialog = new PbAlertDialog(PbActivityStack.getInstance().currentActivity()).builder()
                        .setTitle("提示").setMsg(msg).setCancelable(false)
                        .setCanceledOnTouchOutside(false)
                        .setPositiveButton("重新连接", v -> {
                            // Reconnect clears the field and restarts the progress and timer for
                            // this reservId. It then asks the trade network manager to check the
                            // network and reconnect, passing MAX_COUNT for both counts.
                            netErrorDialog = null;
                            showProgress(owner, recver, reservId);
                            PbTradeNetworkManager.getInstance().checkNetworkAndReconnect(reservId, PbTradeNetworkManager.MAX_COUNT, PbTradeNetworkManager.MAX_COUNT);
                        }).setNegativeButton("退出登录", v -> {
                            // A full logout with navigation happens only when the failed reservId
                            // is the current account and a JY page is on top. In that case a trade
                            // detail activity is finished, and any other activity goes to the
                            // trade login page. Otherwise only that reservId is logged out and
                            // removed from the cid list, and the screen stays as it is.
                            netErrorDialog = null;
                            if (PbJYDataManager.getInstance().getCurrentCid() == reservId && isJYPage(PbUIManager.getInstance().getTopPageId())) {
                                PbJYDataManager.getInstance().mIsNeedLoginRefresh = false;
                                int cid = PbJYDataManager.getInstance().getCurrentCid();
                                PbJYDataManager.getInstance().logoutAccount(cid);
                                PbJYDataManager.getInstance().clearCurrentCid();
                                ProfitCheckManager.getInstance().clearContractMap();
                                PbGlobalData.getInstance().removeCid(cid);
                                if (PbActivityStack.getInstance().currentActivity() instanceof PbTradeDetailActivity) {
                                    PbActivityStack.getInstance().currentActivity().finish();
                                } else {
                                    Intent intent = new Intent();
                                    intent.putExtra("pageId", PbUIPageDef.PBPAGE_ID_TRADE_LOGIN);
                                    PbUICommand command = new PbUICommand(PbUIPageDef.PBPAGE_ID_TRADE_LOGIN, PbActivityStack.getInstance().currentActivity(), intent, false);
                                    PbUIManager.getInstance().execUICommand(command);
                                }
                            } else {
                                PbJYDataManager.getInstance().logoutAccount(reservId);
                                PbGlobalData.getInstance().removeCid(reservId);
                            }
                        });
            }
            netErrorDialog.show();
        }
    }

    /**
     * Posts the login name, type and password with device and organisation details to the cloud
     * certification URL, then returns -1 at once. The outcome arrives later through the response
     * handler. Success stores the loginUser token info and calls doLogin(true). Each failure
     * becomes a what-2000 message with err -1, which case 2000 shows as a dialog.
     */
    private int loginWithCloudCertify(final String loginName, final int loginType, final String pwd) {
        PbAsyncHttpClient client = new PbAsyncHttpClient();
        PbRequestParams params = new PbRequestParams();
        String version = "";
        if (version.isEmpty()) {
            version = "1.0.0.0";
        }
        String poboAccount = PbGlobalData.getInstance().getPoboNumber();
        if (poboAccount == null || poboAccount.isEmpty()) {
            poboAccount = "123";
        }
        params.put("poboNumber", poboAccount);
        params.put("loginName", loginName);
        params.put("loginType", PbSTD.IntToString(loginType));
        params.put("pwd", pwd);
        params.put("orgNumber", PbGlobalData.getInstance().getJGID());
        params.put("deviceId", PbGlobalData.getInstance().getLocalIpAddress());
        params.put("OS", PbGlobalData.getInstance().getAndroidInfo());
        params.put("version", version);
        client.post(PbGlobalData.getInstance().getCloudCertifyURL(), params, new PbAsyncHttpResponseHandler() {
            // Holds the text of the latest outcome; each failure path copies it into the message's
            // "data".
            String resultMsg = "";

            @Override
            public void onSuccess(String responseBody) {
                super.onSuccess(responseBody);
                // A null or empty body returns without any message, so neither a dialog nor a
                // login follows.
                if (responseBody == null || responseBody.isEmpty()) {
                    return;
                }
                try {
                    // Failures go through dispatchMessage, which runs this handler's message
                    // handling directly on the thread that delivered the response instead of
                    // queueing the message.
                    JSONObject rootObject = (JSONObject) JSONValue.parse(responseBody);
                    Message hmsg;
                    if (rootObject == null) {
                        resultMsg = "服务器返回数据格式错误！";
                        hmsg = PbHandler.this.obtainMessage();
                        hmsg.what = 2000;
                        Bundle bundle = new Bundle();
                        JSONObject err = new JSONObject();
                        err.put("data", resultMsg);
                        err.put("err", -1);
                        bundle.putSerializable("jData", err);
                        hmsg.setData(bundle);
                        PbHandler.this.dispatchMessage(hmsg);
                        return;
                    }
                    // A body that parses but has no loginUser object is reported with the same
                    // fixed text as a body that does not parse.
                    JSONObject loginUser = (JSONObject) rootObject.get("loginUser");
                    if (loginUser == null) {
                        resultMsg = "服务器返回数据格式错误！";
                        hmsg = PbHandler.this.obtainMessage();
                        hmsg.what = 2000;
                        Bundle bundle = new Bundle();
                        JSONObject err = new JSONObject();
                        err.put("data", resultMsg);
                        err.put("err", -1);
                        bundle.putSerializable("jData", err);
                        hmsg.setData(bundle);
                        PbHandler.this.dispatchMessage(hmsg);
                        return;
                    }
                    // A non-zero returnFlag, or a missing or empty token, counts as failure. The
                    // resulting dialog shows the loginUser's "loginName" value as its message.
                    int returnFlag = loginUser.getAsNumber("returnFlag").intValue();
                    String token = loginUser.getAsString("token");
                    if (returnFlag != 0 || token == null || token.isEmpty()) {
                        resultMsg = loginUser.getAsString("loginName");
                        hmsg = PbHandler.this.obtainMessage();
                        hmsg.what = 2000;
                        Bundle bundle = new Bundle();
                        JSONObject err = new JSONObject();
                        err.put("data", resultMsg);
                        err.put("err", -1);
                        bundle.putSerializable("jData", err);
                        hmsg.setData(bundle);
                        PbHandler.this.dispatchMessage(hmsg);
                        return;
                    }
                    PbGlobalData.getInstance().setCloudCertifyTokenInfo(loginUser);
                    resultMsg = "认证成功！";
                    PbRegisterManager.getInstance().doLogin(true);
                } catch (Exception e) {
                    resultMsg = "服务器返回数据格式错误！";
                    Message msg = PbHandler.this.obtainMessage();
                    msg.what = 2000;
                    Bundle bundle = new Bundle();
                    JSONObject err = new JSONObject();
                    err.put("data", resultMsg);
                    err.put("err", -1);
                    bundle.putSerializable("jData", err);
                    msg.setData(bundle);
                    PbHandler.this.dispatchMessage(msg);
                }
            }

            // Transport failures report one fixed text with err -1, whatever the Throwable.
            @Override
            public void onFailure(Throwable error) {
                Message hmsg = PbHandler.this.obtainMessage();
                hmsg.what = 2000;
                Bundle bundle = new Bundle();
                JSONObject err = new JSONObject();
                err.put("data", "认证失败！");
                err.put("err", -1);
                bundle.putSerializable("jData", err);
                hmsg.setData(bundle);
                PbHandler.this.dispatchMessage(hmsg);
            }
        });
        return -1;
    }

    /**
     * Shows a modal dialog. Its confirm button removes the current cid from the global list,
     * clears it as the current cid and clears the contract map. It then finishes a trade detail
     * activity or, when a JY page is on top, opens the trade login page. On any other page the
     * user stays where they are.
     */
    public void procMsgJYLoginTimeout() {
        PbAlertDialog dialog = new PbAlertDialog(PbActivityStack.getInstance().currentActivity());
        dialog.builder().setTitle("提示").setMsg("在线时间超时，请重新登录").setCancelable(false).setCanceledOnTouchOutside(false).setPositiveButton("确认", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int cid = PbJYDataManager.getInstance().getCurrentCid();
                PbGlobalData.getInstance().removeCid(cid);
                PbJYDataManager.getInstance().clearCurrentCid();
                ProfitCheckManager.getInstance().clearContractMap();
                if (PbActivityStack.getInstance().currentActivity() instanceof PbTradeDetailActivity) {
                    PbActivityStack.getInstance().currentActivity().finish();
                } else if (isJYPage(PbUIManager.getInstance().getTopPageId())) {
                    Intent intent = new Intent();
                    intent.putExtra("pageId", PbUIPageDef.PBPAGE_ID_TRADE_LOGIN);
                    PbUICommand command = new PbUICommand(PbUIPageDef.PBPAGE_ID_TRADE_LOGIN, PbActivityStack.getInstance().currentActivity(), intent, false);
                    PbUIManager.getInstance().execUICommand(command);
                }
            }
        }).show();
    }

    /**
     * Static, so besides the passed id it reads only the static PbBaseMainActivity.CURRENT_PAGE.
     * The long list below is the only other way to get true, so a new trade page id must be added
     * there before this check treats it as one.
     */
    public static boolean isJYPage(int pageId) {
        // When the main activity's CURRENT_PAGE is the trade page or the trade home page, any
        // pageId counts as a JY page.
        if (PbBaseMainActivity.CURRENT_PAGE == PbUIPageDef.PBPAGE_ID_TRADE) {
            return true;
        }
        if (PbBaseMainActivity.CURRENT_PAGE == PbUIPageDef.PBPAGE_ID_TRADE_HOMEPAGE) {
            return true;
        }
        if (pageId == PbUIPageDef.PBPAGE_ID_TRADE_HOMEPAGE
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_SETTINGS
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_OPTION_3V
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_LOGIN
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_AUTOLOGIN
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_CHANGE_PWD
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_BUY
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_SELL
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_WT
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_CC
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_MORE
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_CJ
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_YZZZ
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_OPTION
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_OPTION_XD
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_OPTION_CJ
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_OPTION_WT
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_OPTION_XQ
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_OPTION_MORE
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_OPTION_CC
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_OPTION_SELECT
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_OPTION_BDSD
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_FUTURE
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_FUTURE_XD
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_FUTURE_WT
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_FUTURE_CJ
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_FUTURE_TJD
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_FUTURE_CC
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_FUTURE_MORE
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_FUTURE_ZJXZ
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_FUTURE_YQZZ
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_FUTOPTN_XQ
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_QUICK_SEARCH
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_QUICK_TRADE
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_QUICK_TRADE_LOGIN
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_RZRQ
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_RZRQ_BUY
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_RZRQ_SELL
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_RZRQ_RZMR
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_RZRQ_MQHQ
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_RZRQ_RQMC
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_RZRQ_MQHK
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_RZRQ_XQHQ
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_RZRQ_XJHK
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_RZRQ_WT
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_RZRQ_CC
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_RZRQ_MORE
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_RZRQ_CJ
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_RZRQ_DBPHZ
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_XGSG
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_STOCK_XGSG_SGSG
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_GOLD
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_GOLD_XD
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_GOLD_WT
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_GOLD_CJ
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_GOLD_CC
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_GOLD_MORE
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_GOLD_KCCX
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_GOLD_THSQ
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_GOLD_THCX
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_GOLD_LSCJ
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_GOLD_JGSB
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_GOLD_YGZZ
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_CASH
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_CASH_CC
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_CASH_CJ
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_CASH_CRJ
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_CASH_MORE
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_CASH_WT
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_CASH_XD
                || pageId == PbUIPageDef.PBPAGE_ID_TRADE_CASH_ZJXZ) {
            return true;
        }
        return false;
    }

    /**
     * Banners appear only when isSupportWtMsgNotice allows them. Each item of "data" goes to
     * showPushPopWindow in order. The first item creates the window and later ones only replace
     * its text, so a push with three items leaves the third item's message on screen.
     */
    public void processPopWindow(JSONObject obj) {
        if (!isSupportWtMsgNotice()) {
            return;
        }
        JSONArray data;
        if (obj == null)
            return;
        data = (JSONArray) obj.get("data");
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                JSONObject item = (JSONObject) data.get(i);
                showPushPopWindow(item);
            }
        }
    }

    /**
     * Builds one banner line from a pushed order item. It uses status name "157", trade code "63",
     * market "54", name "64", price "129", market-price flags "40" or "127", direction "112",
     * open/close "117", close-today code "261", lots "130" and order number "65".
     */
    private String buildEntrustMessage(JSONObject obj) {
        String statusName = obj.getAsString("157");
        String tradeCode = obj.getAsString("63");
        String tradeMarket = obj.getAsString("54");
        StringBuffer hqCodeBuffer = new StringBuffer();
        StringBuffer hqNameBuffer = new StringBuffer();
        // The trade market and code are converted into the quote market, code and name. The quote
        // name, when non-empty, replaces field "64".
        int nCurrentHQMarket = PbTradeData.GetHQMarketAndCodeFromTradeMarketAndCode(
                tradeMarket, tradeCode, hqCodeBuffer, hqNameBuffer);
        String quoteCode = obj.getAsString("64");
        String hqName = null;
        if (hqNameBuffer != null) {
            hqName = hqNameBuffer.toString();
            if (!hqName.isEmpty()) {
                quoteCode = hqName;
            }
        }
        // With no name at all, field "63" (the trade code) is shown in its place.
        if (quoteCode == null || quoteCode.isEmpty()) {
            quoteCode = obj.getAsString("63");
        }
        String priceType = obj.getAsString("129");
        // subZeroAndDot trims the price text before any market-price override replaces it.
        priceType = PbSTD.subZeroAndDot(priceType);
        String priceFlag = obj.getAsString("40");

        boolean isHQStockQh = false;
        String isMarketPrice = null;
        // Looks the converted quote code up in the name table of the converted market, to learn
        // whether it is a stock future or a stock future option.
        PbNameTable hNameTable = PbHQDataManager.getInstance().getNameTable((short) nCurrentHQMarket);
        if (hNameTable != null) {
            PbNameTableItem item = new PbNameTableItem();
            hNameTable.getItemData(item, nCurrentHQMarket, hqCodeBuffer.toString());
            if (item != null) {
                isHQStockQh = PbDataTools.isStockQH(item.MarketID, item.GroupFlag)
                        || PbDataTools.isStockQHQiQuan(item.MarketID, item.GroupFlag);
            }
        }
        if (isHQStockQh) {// 处理市价
            // For those, flag "40" equal to "1" swaps the price for the market-price label.
            if (priceFlag != null && priceFlag.equalsIgnoreCase(String.valueOf('1'))) {// 1是，0否
                priceType = "市价";
            }
        } else {// 其他行情市场,处理市价
            isMarketPrice = obj.getAsString("127");
            // For other markets, field "127" marks a market price when its first byte is anything
            // other than '0', '\0' or 'q'. A null or empty value leaves the price as it is.
            if (isMarketPrice != null && isMarketPrice.getBytes().length > 0
                    && isMarketPrice.getBytes()[0] != '0'
                    && isMarketPrice.getBytes()[0] != '\0'
                    && isMarketPrice.getBytes()[0] != 'q') {
                priceType = "市价";
            }
        }
        // 交易方向
        String futBuyOut = obj.getAsString("112");
        // The fields are parsed as floats first. "112" equal to 0 means buy, and "117" equal to 0
        // means open.
        float fFutBuyOut = PbSTD.StringToValue(futBuyOut);
        boolean isFutBuy = fFutBuyOut == 0;

        String futOpenCloseOut = obj.getAsString("117");
        float fFutOpenCloseOut = PbSTD.StringToValue(futOpenCloseOut);
        boolean isFutOpen = fFutOpenCloseOut == 0;

        String closeTodayOut = obj.getAsString("261");
        float fCloseTodayOut = PbSTD.StringToValue(closeTodayOut);

        String autoBalanceOut = obj.getAsString("130");
        // The lot count is cast from float to int, which drops any fraction.
        int ibalance = (int) PbSTD.StringToValue(autoBalanceOut);
        String balanceStr = String.valueOf(ibalance);

        String quoteTP = "";
        // The close-today code is checked before buy or sell. With code 1 and not opening, lots 0
        // gives "放弃自动行权" and lots 2 gives "行权". Code 2 when not opening gives "放弃行权", and codes 3
        // and 4 ignore direction. With code 0, buy and "117" equal to 2, the label is "买入平今".
        if (fCloseTodayOut == 1 && !isFutOpen) {
            if (ibalance == 0) {
                quoteTP = "放弃自动行权";
            } else {
                quoteTP = "行权";
            }
        } else if (fCloseTodayOut == 2 && !isFutOpen) {
            quoteTP = "放弃行权";
        } else if (fCloseTodayOut == 3) {// 3-行权锁定
            quoteTP = "行权锁定";
        } else if (fCloseTodayOut == 4) {// 4-行权解锁
            quoteTP = "行权解锁";
        } else if (isFutBuy) {// 买进
            if (isFutOpen) {// 开仓
                quoteTP = "买开";
            } else {// 平仓
                quoteTP = "买平";
                if (fFutOpenCloseOut == 1) {
                    quoteTP = "买平";
                } else if (fFutOpenCloseOut == 2) {
                    quoteTP = "买入平今";
                }
            }
        } else {// 卖出
            if (isFutOpen) {
                quoteTP = "卖开";
            } else {
                quoteTP = "卖平";
                if (fFutOpenCloseOut == 1) {
                    quoteTP = "卖平";
                } else if (fFutOpenCloseOut == 2) {
                    quoteTP = "卖出平今";
                }
            }
        }

        // The order number from "65" goes last in every format below.
        String delegationID = "委托号:" + obj.getAsString("65");

        StringBuilder stringBuilder = new StringBuilder();
        // Any non-zero close-today code drops the price. "放弃自动行权" also drops the lot count. For
        // code 0, buy, open, 3 lots, status "N", code "c1", price "3500" and order 12, the result is
        // "N(c1,3500,买开3手,委托号:12)".
        if (fCloseTodayOut != 0) {
            if (quoteTP.equals("放弃自动行权")) {
                if (TextUtils.isEmpty(quoteCode)) {
                    stringBuilder.append(statusName).append("(").append(quoteTP).append(",").append(delegationID).append(")");
                } else {
                    stringBuilder.append(statusName).append("(").append(quoteCode)
                            .append(",").append(quoteTP).append(",").append(delegationID).append(")");
                }
            } else if (TextUtils.isEmpty(quoteCode)) {
                stringBuilder.append(statusName).append("(").append(quoteTP).append(balanceStr).append("手").append(",").append(delegationID).append(")");
            } else {
                stringBuilder.append(statusName).append("(").append(quoteCode).append(",")
                        .append(quoteTP).append(balanceStr).append("手").append(",").append(delegationID).append(")");
            }
        } else {
            if (TextUtils.isEmpty(quoteCode)) {
                stringBuilder.append(statusName).append("(").append(priceType)
                        .append(",").append(quoteTP).append(balanceStr).append("手").append(",").append(delegationID).append(")");
            } else {
                stringBuilder.append(statusName).append("(").append(quoteCode).append(",")
                        .append(priceType).append(",").append(quoteTP).append(balanceStr).append("手").append(",").append(delegationID).append(")");
            }
        }

        return stringBuilder.toString();

    }

    /**
     * Does nothing when there is no current activity or it is destroyed. While the banner is
     * showing, only its text changes and the 4000 ms dismiss restarts. Otherwise a new window is
     * built at full width and one pixel taller than the public header. It is placed 5 dp from the
     * left at the top of the visible frame, just below the status bar, and dismissed after 4000
     * ms.
     */
    private void showPushPopWindow(JSONObject commandObj) {

        Activity activity = PbActivityStack.getInstance().currentActivity();
        if (activity != null) {

            if (activity.isDestroyed()) {
                return;
            }

            if (popWindow != null && popWindow.isShowing() == true) {
                String qhMsg = buildEntrustMessage(commandObj);
                if (popMsgView != null) {
                    popMsgView.setText(qhMsg);
                }

                // Created on first use with the no-argument Handler constructor, which binds it to
                // the calling thread's Looper.
                if (popHandler == null)
                    popHandler = new Handler();
                popHandler.removeCallbacks(popDismissTask);
                popHandler.postDelayed(popDismissTask, 4000);
            } else {
                popWindow = new PopupWindow(activity);
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.pb_pop_push_msg, null);
                popMsgView = view.findViewById(R.id.qh_pop_msg);
                popCloseView = view.findViewById(R.id.pop_hb_close);
                // The close icon dismisses whichever window the field holds when it is tapped.
                popCloseView.setOnClickListener(v -> popWindow.dismiss());

                // 设置弹出窗体的View
                popWindow.setContentView(view);

                // 获取状态栏高度并设置位置
                Rect rect = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                // The top of the visible display frame is taken as the status bar height and used
                // as the banner's y offset.
                int statusBarHeight = rect.top; // 获取状态栏高度
                int margin = dp2px(activity, 5);
                // 获取PublicHead的高度
                float publicHeadHeight = activity.getResources().getDimension(R.dimen.pb_public_head_height);

                // 设置弹出窗体的宽
                popWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                // 设置弹出窗体的高
                popWindow.setHeight((int) (publicHeadHeight + 1));

                String qhMsg = buildEntrustMessage(commandObj);
                popMsgView.setText(qhMsg);

                // Not focusable, so the banner does not take key focus from the activity beneath
                // it.
                popWindow.setFocusable(false);

                View windowView = activity.getWindow().getDecorView();
                popWindow.showAtLocation(windowView, Gravity.LEFT | Gravity.TOP, margin, statusBarHeight);

                if (popHandler == null)
                    popHandler = new Handler();
                // Rebuilt for each new window and captures that window's activity. It reads the
                // popWindow field when it runs and skips dismissal if the activity is finishing.
                // Exceptions from dismiss are only logged.
                popDismissTask = () -> {
                    try {
                        if (!activity.isFinishing()) {
                            popWindow.dismiss();
                        }
                    } catch (Exception e) {
                        PbLog.d(PbHandler.this.getClass().getSimpleName(), e.getMessage());
                    }
                };
                popHandler.postDelayed(popDismissTask, 4000);
            }
        }
    }

    /**
     * Banner state shared by all showPushPopWindow calls: the window, its text and close views,
     * and the delayed dismiss task with its handler.
     */
    private PopupWindow popWindow;
    private Runnable popDismissTask;
    private Handler popHandler;
    TextView popMsgView;
    ImageView popCloseView;

    /**
     * 根据手机的分辩率从 dp 的单位 转成为 px(像素)
     */
    public int dp2px(Context context, float dp) {
        // Adds 0.5 before truncating, so positive results round to the nearest pixel. For example
        // dp 5 at density 2.75 gives 13.75 + 0.5 = 14.25, which becomes 14.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 判断该登陆账户是否支持委托消息推送
     *
     */
    public boolean isSupportWtMsgNotice() {
        // Reads the login type of the current cid. Types "6" and "8" each read their own boolean
        // under MySettingConfig, which defaults to true when unset. A null, empty or any other
        // type returns false.
        int cid = PbJYDataManager.getInstance().getCurrentCid();
        String loginType = PbJYDataManager.getInstance().getLoginTypeByCid(cid);
        if (loginType == null)
            return false;
        if (loginType.isEmpty()) {
            return false;
        }
        if (loginType.equalsIgnoreCase("6")) {
            return PbPreferenceEngine.getInstance().getBoolean("MySettingConfig", "Is_JYHB_FDTS_Set_QQ", true);
        } else if (loginType.equalsIgnoreCase("8")) {
            return PbPreferenceEngine.getInstance().getBoolean("MySettingConfig", "Is_JYHB_FDTS_Set_QH", true);
        } else {

            return false;
        }
    }
}

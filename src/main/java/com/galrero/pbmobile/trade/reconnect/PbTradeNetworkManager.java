/*
 * Watches trade-module messages and network changes, and runs a bounded retry loop that reconnects
 * a trade account (cid). Progress goes to the top page's Handler as status text, and the loop ends
 * in a dialog that offers a retry or a logout. The entry points are preHandleMsg, onNetWorkChanged
 * and onTradePageResume. They lead into checkNetworkAndReconnect, which checks connectivity and
 * hands off to reconnectWithRetry, whose queued runnable records a ReconnectTaskBean and calls
 * reconnectConnect. 6011 results come back through preHandleMsg to handleStepResult, which either
 * clears the task or continues the chain. The reconnectTasks map and lastMessage are shared by all
 * these paths and by runnables run through PbFrequencyControlUtils.
 */
package com.galrero.pbmobile.trade.reconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.galrero.commutils.fileutils.PbLog;
import com.galrero.commutils.strbuf.PbSTD;
import com.galrero.h5browser.engine.impl.PbH5Utils;
import com.galrero.pbmobile.PbActivityStack;
import com.galrero.pbmobile.customui.PbAlertDialog;
import com.galrero.pbmobile.customui.PbHandler;
import com.galrero.pbmobile.trade.ProfitCheckManager;
import com.galrero.pbmobile.trade.tradedetailpages.PbTradeDetailActivity;
import com.galrero.pbmobile.utils.PbFrequencyControlUtils;
import com.galrero.pbmobile.utils.PbMsgPreProcessor;
import com.galrero.uimanager.data.PbGlobalData;
import com.galrero.uimanager.data.PbJYDataManager;
import com.galrero.uimanager.data.PbTradeData;
import com.galrero.uimanager.uicontroll.PbUICommand;
import com.galrero.uimanager.uicontroll.PbUIListener;
import com.galrero.uimanager.uicontroll.PbUIManager;
import com.galrero.uimanager.uidefine.PbUIPageDef;

import io.reactivex.annotations.Nullable;

import java.util.HashMap;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class PbTradeNetworkManager implements PbMsgPreProcessor {

    /**
     * Multiplied by 1000 to give the Thread.sleep pause between failed attempts, which only
     * happens while more than one retry remains.
     */
    public static final int interval = 10;//秒
    /**
     * Passed as both of the first two arguments to reconnectConnect.
     */
    public static final int RECEIVER = 9999;
    /**
     * Bundle key under which sendStatusMessage puts the status text of each 1004 message sent to
     * the page.
     */
    public static final String KEY_MSG_STRING = "KEY_MSG_STRING";
    /**
     * Created eagerly when the class loads, so getInstance only returns this object.
     */
    private static final PbTradeNetworkManager instance = new PbTradeNetworkManager();
    /**
     * One entry per cid while a reconnect chain is in progress. isTradeInReconnectState uses it to
     * report the reconnect state, and onTradePageResume uses it to decide between a fresh check
     * and replaying lastMessage.
     */
    private HashMap<Integer, ReconnectTaskBean> reconnectTasks = new HashMap<>();

    public static final int each_LoginRequest = 15;
    public static final String error = "交易连接断开，请稍后再试!";
    public static final String CID_USELESS = "cid失效,请重新登录";
    /**
     * Attempts in a chain started by an event. It is also passed as maxCount, so the 20-second
     * de-duplication in reconnectWithRetry applies only when a chain starts.
     */
    public static final int MAX_COUNT = 3;
    /**
     * Last text given to sendStatusMessage, after the no-network override. It starts equal to NONE
     * and is replayed to the page by onTradePageResume.
     */
    private String lastMessage = "";

    /**
     * Status texts sent to the page in 1004 messages. NONE is sent when the connection is fine and
     * the page should show no status.
     */
    public static class CONNECT_TYPE {
        public static final String NETWORK_UNAVAILABLE = "当前网络不可用，请检查你的网络设置";
        public static final String CONNECTING = "交易重连中...";
        public static final String DISCONNECTED = "交易连接已断开";
        public static final String PREPARE_NEXT_CONNECT = "交易连接已断开，将定时重连";
        public static final String NONE = "";
    }

    private PbTradeNetworkManager() {

    }

    public static synchronized PbTradeNetworkManager getInstance() {
        return instance;
    }

    @Override
    public void preHandleMsg(Message msg) {
        Bundle bundle = msg.getData();
        int moduleId = bundle.getInt("moduleId");

        //只处理交易模块的消息
        if (moduleId != 90002) {
            return;
        }

        // A missing jData is replaced by an empty object, so the lookup of key "1" below does not
        // dereference null.
        JSONObject jData = (JSONObject) bundle.get("jData");

        if (jData == null) {
            jData = new JSONObject();
        }
        // reservId is used as the cid from here on.
        int reservId = bundle.getInt("reservId");
        int stepCodeInt = PbSTD.StringToInt(jData.getAsString("1"));
        int functionNo = bundle.getInt("functionNO");

        int topPageId = PbUIManager.getInstance().getTopPageId();
        if (topPageId == PbUIPageDef.PBPAGE_ID_TRADE_LOGIN) {
            //登录页面不需要判断
            return;
        }

        if (msg.what == 1000) {//交易网络相关
            if (functionNo == 6011) {
                handleStepResult(reservId, stepCodeInt);
                return;
            }
        } else if (msg.what == 1003) {//超时
            onTimeOutMsg(reservId, functionNo);
            return;
        } else if (msg.what == 2001) {
            //出错时尝试重连
            int err = bundle.getInt("err");
            if (err < 0) {
                checkNetworkAndReconnect(reservId, MAX_COUNT, MAX_COUNT);
            }
        } else if (msg.what == -2000) {
            checkNetworkAndReconnect(reservId, MAX_COUNT, MAX_COUNT);
            return;
        } else if (msg.what == 1004) {//连接状态

            int status = bundle.getInt("status");
            PbLog.d("重连==>", "组件状态改变status=" + status);
            if (status < 0) {//断开
                checkNetworkAndReconnect(reservId, MAX_COUNT, MAX_COUNT);
            }
        }
    }

    /**
     * Results for a cid with no task are ignored. Example: a chain starts with 3, and the runnable
     * stores retriesLeft 2 before connecting. A negative step code then sends PREPARE_NEXT_CONNECT
     * and calls checkNetworkAndReconnect(cid, 3, 2). Because 2 < 3, the 20-second check is
     * skipped. Once the stored count is 0, another failure shows the DISCONNECTED dialog with the
     * retry button.
     */
    private void handleStepResult(int cid, int stepCodeInt) {
        PbLog.d("重连==>", "6011返回 step_code=" + stepCodeInt);
        ReconnectTaskBean task = reconnectTasks.get(cid);
        if (task != null) {
            if (task.retriesLeft <= 0 && stepCodeInt < 0) {//用完次数还是失败
                sendStatusMessage(cid, getTopPageHandler(), CONNECT_TYPE.DISCONNECTED);
                showReconnectDialog(cid, CONNECT_TYPE.DISCONNECTED, true);
                return;
            }

            if (stepCodeInt >= 0) {
                PbLog.d("重连==>", "6011返回成功");
                onReconnectSuccess(cid);
            } else {
                if (task.retriesLeft > 0 && stepCodeInt < 0) {
                    sendStatusMessage(cid, getTopPageHandler(), CONNECT_TYPE.PREPARE_NEXT_CONNECT);
                    checkNetworkAndReconnect(cid, MAX_COUNT, task.retriesLeft);
                }

            }
        }

    }

    /**
     * A timed-out 6011 is treated as a failed step (-1), so it goes through the same retry
     * bookkeeping. Timeouts of any other function start a fresh chain.
     */
    public void onTimeOutMsg(int cid, int funcNo) {
        PbLog.d("重连==>", "委托超时 funcNo==" + funcNo);
        if (funcNo == 6011) {
            handleStepResult(cid, -1);
            return;
        }
        checkNetworkAndReconnect(cid, MAX_COUNT, MAX_COUNT);
    }

    /**
     * 网络变化监听
     *
     * @param isNetworkAvailable 网络是否可用
     */
    public void onNetWorkChanged(boolean isNetworkAvailable) {
        // A cid of zero or less means there is no current account to reconnect.
        int cid = PbJYDataManager.getInstance().getCurrentCid();
        if (cid <= 0) {
            return;
        }
        if (isNetworkAvailable) {//无网-->有网
            //先把旧的重连task清掉，不然不会接着重连的
            reconnectTasks.clear();
            // Runs after all tasks are cleared, so the 20-second check in reconnectWithRetry
            // cannot drop this new chain.
            checkNetworkAndReconnect(cid, MAX_COUNT, MAX_COUNT);
        } else {//有网-->无网
            //清空重连任务
            reconnectTasks.clear();
            //给页面发消息，显示状态
            sendStatusMessage(cid, getTopPageHandler(), CONNECT_TYPE.NETWORK_UNAVAILABLE);

        }
    }

    /**
     * 交易页面生命周期onResume()
     */
    public void onTradePageResume() {
        // The check runs when there is no trade data or the account is logged in. It is queued
        // through PbFrequencyControlUtils under id 9012.
        PbTradeData tradeData = PbJYDataManager.getInstance().getCurrentTradeData();
        if (tradeData != null && !tradeData.mTradeLoginFlag) {
            return;
        }
        PbFrequencyControlUtils.getInstance().addTaskAtIntervals(new PbFrequencyControlUtils.MyTask(9012, () -> {
            int currentCid = PbJYDataManager.getInstance().getCurrentCid();

            //判断网络
            boolean isEnable = PbGlobalData.getInstance().getNetWorkStatus();
            if (!isEnable) {
                sendStatusMessage(currentCid, getTopPageHandler(), CONNECT_TYPE.NETWORK_UNAVAILABLE);
                return;
            }
            //判断reconnectTasks
            ReconnectTaskBean task = reconnectTasks.get(currentCid);
            // A task whose last attempt began more than 25 seconds ago is treated as stale.
            // Example: with an attempt at t=0, a resume at t=30s actively checks the account,
            // while a resume at t=10s only replays lastMessage.
            if (task == null || (System.currentTimeMillis() - task.lastAttemptTime > 25 * 1000)) {//无重连任务或者过期了

                // Passing -8888 in means a -8888 result needs no action. -38 shows the logout-only
                // dialog, other negative results start a full chain, and zero or more counts as
                // reconnected. The status is cleared first, so any branch can set a new one.
                int result = PbJYDataManager.getInstance().WTCheckTradeAccountActive(-8888, currentCid);
                PbLog.d("重连==>app返回前台:WTCheckActive=" + result);
                sendStatusMessage(currentCid, getTopPageHandler(), CONNECT_TYPE.NONE);
                if (-8888 == result) {//无任务，不用管
                } else if (-38 == result) {
                    showReconnectDialog(currentCid, CID_USELESS, false);//cid失效
                } else if (result < 0) {
                    checkNetworkAndReconnect(PbJYDataManager.getInstance().getCurrentCid(), MAX_COUNT, MAX_COUNT);
                } else if (result >= 0) {//重连成功
                    onReconnectSuccess(PbJYDataManager.getInstance().getCurrentCid());
                }
            } else {//重连过程中，显示上次状态，已断开则弹窗
                if (task != null) {
                    sendStatusMessage(currentCid, getTopPageHandler(), lastMessage);
                    if (lastMessage.equals(CONNECT_TYPE.DISCONNECTED)) {//断开连接，弹窗
                        Handler handler = getTopPageHandler();
                        if (handler != null) {
                            // The dialog is posted through the page handler so it opens after the
                            // replayed status message is handled.
                            handler.post(() -> showReconnectDialog(currentCid, lastMessage, true));
                        }
                    }
                }
            }

        }, 400, true));
    }

    /**
     * Removing the task lets the next failure start a fresh chain. It also makes
     * isTradeInReconnectState false for this cid while the network flag is up.
     */
    private void onReconnectSuccess(int cid) {
        reconnectTasks.remove(cid);
        //页面正常，不用显示状态
        sendStatusMessage(cid, getTopPageHandler(), CONNECT_TYPE.NONE);
    }

    /**
     * Parameters come in the order (maxCount, leftCount), but reconnectWithRetry takes
     * (retriesLeft, maxCount), so the call below swaps them. The check here asks
     * ConnectivityManager directly, while sendStatusMessage reads the flag kept in PbGlobalData.
     */
    public void checkNetworkAndReconnect(int cid, int maxCount, int leftCount) {
        //判断网络
        boolean isEnable = isNetworkAvailable();
        if (!isEnable) {
            sendStatusMessage(cid, getTopPageHandler(), CONNECT_TYPE.NETWORK_UNAVAILABLE);
            return;
        }
        reconnectWithRetry(cid, leftCount, maxCount);
    }


    @Nullable
    private Handler getTopPageHandler() {
        int topPageId = PbUIManager.getInstance().getTopPageId();
        PbUIListener uiListener = PbUIManager.getInstance().getUIListener(topPageId);
        if (uiListener != null) {
            Handler handler = uiListener.getHandler();
            if (handler != null) {
                return handler;
            }
        }
        return null;
    }

    /**
     * Whenever the global network flag is off, any text is replaced by NETWORK_UNAVAILABLE.
     * lastMessage is updated even when the handler is null or the cid is not current, so a later
     * resume still replays the latest state. Only the current cid's status reaches the page.
     */
    private void sendStatusMessage(int cid, Handler handler, String str) {
        //判断网络
        boolean isEnable = PbGlobalData.getInstance().getNetWorkStatus();
        if (!isEnable) {
            str = CONNECT_TYPE.NETWORK_UNAVAILABLE;
        }
        lastMessage = str;


        if (handler == null) {
            PbLog.d("重连==>", "handler为空!");
            return;
        }

        if (cid == PbJYDataManager.getInstance().getCurrentCid()) {
            Message message = handler.obtainMessage(1004);
            Bundle bundle = message.getData();
            bundle.putString(KEY_MSG_STRING, str);
            handler.sendMessage(message);
        }

    }

    private boolean isNetworkAvailable() {
        // Reads the active network through the current activity's ConnectivityManager. A network
        // that is still connecting counts as available.
        ConnectivityManager connectivityManager = (ConnectivityManager) PbActivityStack.getInstance().currentActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }


    /**
     * A count of zero or less ends the chain: DISCONNECTED is sent, the dialog with the retry
     * button is posted, and the task is removed. Otherwise a runnable is queued. It runs outside
     * this synchronized method and itself updates reconnectTasks.
     */
    private synchronized void reconnectWithRetry(final int cid, final int retriesLeft, int maxCount) {
        if (retriesLeft <= 0) {
            // 达到最大重试次数，处理连接失败的情况
            String status = CONNECT_TYPE.DISCONNECTED;
            sendStatusMessage(cid, getTopPageHandler(), status);

            Handler handler = getTopPageHandler();
            if (handler != null) {
                handler.post(() -> showReconnectDialog(cid, status, true));
            }

            PbLog.d("重连==>3次失败");

            reconnectTasks.remove(cid);
        } else {
            //判断当前是否有时间相近的重连任务
            ReconnectTaskBean task = reconnectTasks.get(cid);
            // A new attempt is scheduled only when the cid has no task, the call continues a chain
            // (fewer retries left than its count), or its last attempt started at least 20 seconds
            // ago; otherwise the call does nothing. For example, with an attempt at t=0, a new
            // trigger at t=15s is dropped and one at t=20s goes through, so repeated disconnect
            // messages do not start parallel chains.
            if (task == null || retriesLeft < maxCount || (System.currentTimeMillis() - task.lastAttemptTime >= 20 * 1000)) {
                //时间间隔至少20秒

                final Runnable networkRequest = () -> {
                    // The buffer is filled by reconnectConnect. On failure it is read as JSON, and
                    // key "2" becomes the toast text.
                    byte[] response = new byte[4096];
                    // The attempt is recorded before connecting, with retriesLeft stored minus
                    // one. handleStepResult therefore sees the number of attempts that remain
                    // after this one.
                    ReconnectTaskBean reconnectTaskBean = reconnectTasks.get(cid);
                    if (reconnectTaskBean == null) {
                        reconnectTasks.put(cid, new ReconnectTaskBean(cid, retriesLeft - 1, maxCount, System.currentTimeMillis()));
                    } else {
                        reconnectTaskBean.lastAttemptTime = System.currentTimeMillis();
                        reconnectTaskBean.retriesLeft = retriesLeft - 1;
                    }

                    PbLog.d("重连=>开始,第" + retriesLeft + "次,cid==" + cid);
                    String status = CONNECT_TYPE.CONNECTING;
                    sendStatusMessage(cid, getTopPageHandler(), status);
                    int ret = PbJYDataManager.getInstance().reconnectConnect(RECEIVER, RECEIVER, cid, response);
                    PbLog.d("重连=>结果:ret=" + ret + " cid==" + cid);
                    // A non-negative ret sends no status here. The task stays until a 6011 result
                    // or a resume check calls onReconnectSuccess. -38 shows the dialog without the
                    // retry button.
                    if (ret == -38) {
                        //cid失效,退出登录
                        showReconnectDialog(cid, CID_USELESS, false);

                    } else if (ret < 0) {
                        status = CONNECT_TYPE.PREPARE_NEXT_CONNECT;
                        sendStatusMessage(cid, getTopPageHandler(), status);

                        Handler handler = getTopPageHandler();
                        if (handler != null) {
                            handler.post(() -> {
                                Activity activity = PbActivityStack.getInstance().currentActivity();
                                if (activity != null) {
                                    String message = "";
                                    try {
                                        // Any exception, including a parse result that is not an
                                        // object, leaves message empty, so the generic network
                                        // text is shown instead.
                                        JSONObject jsonObject = (JSONObject) JSONValue.parse((PbH5Utils.getValidStr(response)));
                                        message = jsonObject.getAsString("2");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Toast.makeText(activity, TextUtils.isEmpty(message) ? "连接失败，请检查网络!" : message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        // With MAX_COUNT 3, attempts run with retriesLeft 3, 2 and 1, about
                        // interval seconds apart. After the attempt with 1 fails, the call with 0
                        // ends the chain.
                        if (retriesLeft > 1) {
                            try {
                                // This blocks the thread running this runnable for interval * 1000
                                // ms, which is 10,000 ms.
                                Thread.sleep(interval * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // 递归调用以继续重试
                            checkNetworkAndReconnect(cid, maxCount, retriesLeft - 1);
                        } else {
                            // With retriesLeft 1 this passes 0, which ends the chain at once
                            // without a connectivity check.
                            reconnectWithRetry(cid, retriesLeft - 1, MAX_COUNT);
                        }
                    }
                };

                //防止多次进入频繁请求
                PbFrequencyControlUtils.getInstance().addTaskAtIntervals(new PbFrequencyControlUtils.MyTask(cid, networkRequest, 200, false));
            }

        }

    }


    /**
     * Nothing is shown when no user is known for the cid. Both dialog variants cannot be cancelled
     * and show the cid after the text. When action is true, a retry button is added next to the
     * logout button.
     */
    private void showReconnectDialog(int cid, final String errorMsg, boolean action) {
        if (PbJYDataManager.getInstance().getUserByCid(cid) == null) {
            return;
        }

        final Activity activity = PbActivityStack.getInstance().currentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (activity != null) {
                    String msgWithCid = errorMsg + "cid=" + cid;

                    activity.runOnUiThread(action ? () -> new PbAlertDialog(activity).builder()
                            .setTitle("提示")
                            .setMsg(msgWithCid)
                            .setCancelable(false)
                            .setCanceledOnTouchOutside(false)
                            .setPositiveButton("重新连接", v -> {
                                reconnectTasks.remove(cid);
                                sendStatusMessage(cid, getTopPageHandler(), CONNECT_TYPE.CONNECTING);
                                // The task is removed just before, and maxCount equals leftCount,
                                // so this starts a fresh chain of one attempt that the 20-second
                                // check cannot drop.
                                checkNetworkAndReconnect(cid, 1, 1);//重连一次
                            }).setNegativeButton("退出登录", v -> {
                                logoutCid(cid);
                                reconnectTasks.remove(cid);
                            }).show() :
                            () -> new PbAlertDialog(activity).builder()
                                    .setTitle("提示")
                                    .setMsg(msgWithCid)
                                    .setCancelable(false)
                                    .setCanceledOnTouchOutside(false)
                                    .setNegativeButton("退出登录", v -> {
                                        logoutCid(cid);
                                        reconnectTasks.remove(cid);
                                    }).show()
                    );
                } else {
                    PbLog.d("重连==>", "弹窗,但是activity是空");
                }
            });
        }
    }

    /**
     * A cid of -1 stands for the current account. When a trade page is on top and the cid is
     * current, the session is torn down and the app moves away: the detail activity is closed, or
     * the login page is opened. Any other account is only logged out and removed from the global
     * cid list.
     */
    private void logoutCid(int cid) {
        int topPageId = PbUIManager.getInstance().getTopPageId();
        int currentCid = PbJYDataManager.getInstance().getCurrentCid();

        if (cid == -1) {
            cid = currentCid;
        }
        //如果是当前账号,退出后需要页面跳转;
        if (PbHandler.isJYPage(topPageId) && currentCid == cid) {
            PbJYDataManager.getInstance().mIsNeedLoginRefresh = false;
            PbJYDataManager.getInstance().logoutAccount(cid);
            PbJYDataManager.getInstance().clearCurrentCid();
            ProfitCheckManager.getInstance().clearContractMap();
            //移除cid
            PbGlobalData.getInstance().removeCid(cid);

            //判断当前方是否是详情页面
            if (PbActivityStack.getInstance().currentActivity() instanceof PbTradeDetailActivity) {
                PbActivityStack.getInstance().currentActivity().finish();//关闭交易详情
            } else {
                Intent intent = new Intent();
                intent.putExtra("pageId", PbUIPageDef.PBPAGE_ID_TRADE_LOGIN);
                PbUICommand cmd = new PbUICommand(PbUIPageDef.PBPAGE_ID_TRADE_LOGIN,
                        PbActivityStack.getInstance().currentActivity(),
                        intent,
                        false);
                PbUIManager.getInstance().execUICommand(cmd);
            }
        } else {
            PbJYDataManager.getInstance().logoutAccount(cid);
            PbGlobalData.getInstance().removeCid(cid);
        }
    }

    public void onAppRestart() {
    }

    /**
     * True when the cid has a task, or when the global network flag is off for any cid.
     */
    public boolean isTradeInReconnectState(int cid) {
        return reconnectTasks.containsKey(cid) || (!PbGlobalData.getInstance().getNetWorkStatus());
    }

    /**
     * Per-cid chain record. retriesLeft counts the attempts left after the latest one.
     * lastAttemptTime is in currentTimeMillis milliseconds and is compared against the 20- and
     * 25-second windows.
     */
    private class ReconnectTaskBean {
        public ReconnectTaskBean(int cid, int retriesLeft, int maxCount, long lastAttemptTime) {
            this.maxRetry = maxCount;
            this.retriesLeft = retriesLeft;
            this.cid = cid;
            this.lastAttemptTime = lastAttemptTime;
        }

        int cid;
        int retriesLeft;
        int maxRetry;
        long lastAttemptTime;
    }

}

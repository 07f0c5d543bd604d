/*
 * Runs a two-leg quick reverse trade: it sends the close order, in chunks of a configured size
 * when that size is smaller than the quantity, and waits for every close response. It then watches
 * today's orders and sends the open order once every recorded close order is filled. Trade
 * responses and pushes enter through processMsg, which shares the request-number lists, the close
 * order numbers and the two records with the chunk-sending thread and the timer tasks; processMsg,
 * cancelCloseOrders and the chunk registration step all lock the instance. After the close
 * responses arrive, an auto-cancel timer and a 3000 ms sync poll start, and a progress dialog with
 * its own timeout covers each send.
 */
package com.galrero.pbmobile.trade;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.galrero.commutils.fileutils.PbLog;
import com.galrero.commutils.fileutils.PbPreferenceEngine;
import com.galrero.commutils.platModule.PbModuleObject;
import com.galrero.commutils.strbuf.PbSTD;
import com.galrero.pbmobile.PbActivityStack;
import com.galrero.pbmobile.R;
import com.galrero.pbmobile.customui.PbAlertDialog;
import com.galrero.pbmobile.customui.PbHandler;
import com.galrero.pbmobile.customui.ToastUtils;
import com.galrero.pbmobile.utils.PbFrequencyControlUtils;
import com.galrero.platform.PbPlatMainController;
import com.galrero.uimanager.data.PbGlobalData;
import com.galrero.uimanager.data.PbJYDataManager;
import com.galrero.uimanager.data.PbTradeData;
import com.galrero.uimanager.data.PbTradeLocalRecord;
import com.galrero.uimanager.data.PbUser;
import com.galrero.uimanager.data.tools.PbDataTools;
import com.galrero.uimanager.uicontroll.PbUIManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * 快捷反手操作类
 */

public class PbKJFSManager {
    private static final String TAG = "PbKJFSManager";
    /**
     * Eagerly created singleton, so every reverse started through it shares the state below.
     */
    private static final PbKJFSManager instance = new PbKJFSManager();
    /**
     * Values written into closeRecord.mWTZT by checkCloseOrdersDone: "1" while a matched close
     * order can still be cancelled, "2" once every recorded close order has succeeded, and "3"
     * once one can no longer be cancelled without having succeeded.
     */
    public static final String WT_STATUS_PC_DOING_AND_KC = "1";
    public static final String WT_STATUS_ALL_PC_DONE = "2";
    public static final String WT_STATUS_PC_UNDONE = "3";
    /**
     * Replaced by each startKjFs call; it posts UI work from the worker and timer threads and
     * receives the -2000 dispatch after a timeout.
     */
    private PbHandler handler;

    /**
     * Kept across errors so that a later error only replaces the message of a dialog already on
     * screen.
     */
    private PbAlertDialog alertDialog;

    /**
     * The two legs of the running reverse. processMsg ignores every message while both are null,
     * and startKjFs refuses a new reverse while both are set on the same client id.
     */
    private PbTradeLocalRecord closeRecord = null;
    private PbTradeLocalRecord openRecord = null;

    /**
     * tradeCid is the client id given to startKjFs and is used for every trade data lookup;
     * lastCid is the current client id captured at start and compared by the next startKjFs.
     */
    private int tradeCid = -1;
    private int lastCid = -1;


    // 平仓订单对应的委托编号
    private ArrayList<String> closeWtbhList;

    // 自动撤单定时器
    private Timer cancelTimer = null;
    /**
     * Fixed-rate 3000 ms sync poll; it starts with the auto-cancel timer and stops when the cancel
     * runs or cancelTimers is called.
     */
    private Timer synFlashTimer;

    /**
     * Read once when the singleton is built, so a later change to the configured seconds is not
     * seen; for example, 10 becomes 10000 ms.
     */
    private int wtTimeoutMs = PbGlobalData.getInstance().getWtTimeout() * 1000;
    /**
     * Fires the progress timeout; both dismiss methods cancel it.
     */
    private Timer progressTimer = null;
    private Dialog progressDialog;
    private PbModuleObject moduleObject;
    /**
     * Request numbers of sent close and open chunks that still await a function 6021 response; the
     * timeout task also reads them to decide which leg timed out.
     */
    private ArrayList<Integer> closeRequestIds;
    private ArrayList<Integer> openRequestIds;
    //刷新标志 1，2， 0
    private String increQueryFlag = "-1";
    /**
     * Passed to every request; sendOrder and cancelOrder overwrite both with the current top page
     * id before sending.
     */
    private int fromPageId;
    private int toPageId;
    //拆单数量
    private int splitNum;
    //委托出错时终止后续的拆单发送
    private boolean isActive = true;
    //平仓拆单发送中，发完前不补发开仓
    private volatile boolean isCloseSending = false;
    /**
     * Milliseconds between split chunks; it is also the unit of the progress timeout and of the
     * delay before the timeout task runs.
     */
    public static final int WT_INTERVAL_TIME = 200;

    /**
     * The lists are created here, and startKjFs recreates them if null before clearing; the
     * platform controller fills moduleObject for module PbModuleHQ.
     */
    private PbKJFSManager() {
        closeWtbhList = new ArrayList<String>();
        closeRequestIds = new ArrayList<Integer>();
        openRequestIds = new ArrayList<Integer>();
        moduleObject = new PbModuleObject();
        PbPlatMainController.getInstance().queryModule("PbModuleHQ", 0, moduleObject);
    }

    public static PbKJFSManager getInstance() {
        return instance;
    }


    /**
     * Runs under the instance lock, so it never overlaps cancelCloseOrders or a chunk's request
     * registration. Messages are dropped when there is no trade data for tradeCid or no reverse is
     * running.
     */
    public synchronized void processMsg(Message msg) {
        PbTradeData tradeData = PbJYDataManager.getInstance().getCurrentTradeData(tradeCid);
        if (null == tradeData) {
            return;
        }
        if (openRecord == null && closeRecord == null) {
            return;
        }
        Bundle bundle = msg.getData();
        int moduleId = bundle.getInt("moduleId");
        switch (msg.what) {
            case 1000://请求返回
                // Only module 90002 responses are handled; responses from other modules fall
                // through to the break.
                if (moduleId == 90002) {
                    int nRequestNo = bundle.getInt("requestNO");
                    int nFunctionNO = bundle.getInt("functionNO");
                    JSONObject jsonObj = (JSONObject) bundle.getSerializable("jData");
                    if (null == jsonObj) {
                        return;
                    }
                    if (nFunctionNO == 6021) { //委托返回
                        int requestflag = 0; // 0 表示未知, 1 表示平仓, 2 表示开仓
                        // sendOrder adds to closeRequestIds when isCloseRecord is true, so a hit
                        // here means requestflag 1 (close leg). Removing the number is what lets
                        // the task below see that every response is in.
                        if (closeRequestIds.remove(Integer.valueOf(nRequestNo))) {// 是平仓的返回
                            requestflag = 1;
                        } else if (openRequestIds.remove(Integer.valueOf(nRequestNo))) {// 是开仓返回
                            requestflag = 2;
                        }
                        // A negative value in field "1" is treated as failure, and field "2"
                        // supplies the text shown to the user.
                        int nErrorNo = PbSTD.StringToInt(jsonObj.getAsString("1"));
                        if (nErrorNo < 0) {
                            // With splitting on, a failed chunk stops the sender loop through
                            // isActive and abandons the whole reverse; without splitting, the
                            // records stay set and only the dialog appears.
                            if (splitNum > 0) {
                                isActive = false;
                                dissmissKJFSProgress();
                                closeRecord = null;
                                openRecord = null;
                                cancelTimers();
                            }
                            String errInfo = jsonObj.getAsString("2");
                            showErrorDialog(errInfo);
                        } else {
                            if (1 == requestflag) {
                                // Only close responses record an order number, read from field
                                // "65" of the first data row; checkCloseOrdersDone and
                                // cancelCloseOrders work from these numbers.
                                String wtbh = "";
                                JSONArray jsonArray = (JSONArray) jsonObj.get("data");
                                if (jsonArray != null && jsonArray.size() > 0) {
                                    JSONObject item = (JSONObject) jsonArray.get(0);
                                    if (item != null) {
                                        wtbh = item.getAsString("65");
                                    }
                                }
                                closeWtbhList.add(wtbh);
                            }
                        }
                        // Copied to a final local so the deferred lambda can capture it. Because
                        // only the newest task with id 1234 is kept, a burst of chunk responses
                        // leads to a single check 400 ms after the last one, using that response's
                        // flag; for example, three close chunks answered close together give one
                        // check with flag 1 and an empty closeRequestIds.
                        int flag = requestflag;
                        // 延后执行，只保留最后一个任务
                        final PbFrequencyControlUtils.MyTask allAnsweredTask = new PbFrequencyControlUtils.MyTask(
                                1234, () -> {
                            // The auto-cancel countdown starts only once the close leg is fully
                            // answered, and a refresh of today's orders follows, chosen by
                            // increQueryFlag ("1" incremental query, "2" sync flash, anything else
                            // neither).
                            if (closeRequestIds.size() == 0 && flag == 1) {// 平仓全部响应
                                dissmissKJFSProgress();
                                PbLog.d(TAG, "平仓全部响应 ... dissmissKJFSProgress" + new Date());
                                startAutoCancelTimer();// 启动自动反手撤单定时器
                                if ("1".equals(increQueryFlag)) {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("3", 6020);
                                    PbJYDataManager.getInstance().tradeIncreaseQuery(jsonObject.toJSONString());
                                } else if ("2".equals(increQueryFlag)) {
                                    PbLog.d(TAG, "wtSynFlash==");
                                    PbJYDataManager.getInstance().wtSynFlash();
                                }
                            }
                            // The open leg being fully answered ends the reverse by clearing
                            // openRecord and the progress dialog.
                            if (openRequestIds.size() == 0 && flag == 2) {
                                openRecord = null;
                                dissmissKJFSProgress();
                                if ("1".equals(increQueryFlag)) {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("3", 6020);
                                    PbJYDataManager.getInstance().tradeIncreaseQuery(jsonObject.toJSONString());
                                    PbLog.d(TAG, "反手查当日委托==");
                                } else if ("2".equals(increQueryFlag)) {
                                    PbLog.d(TAG, "wtSynFlash==");
                                    PbJYDataManager.getInstance().wtSynFlash();
                                }
                                PbLog.d(TAG, "开仓全部响应 ... dissmissKJFSProgress" + new Date());
                            }
                        }, 400);
                        PbFrequencyControlUtils.getInstance().addTaskAndReplaceLastOne(allAnsweredTask);
                    } else if (nFunctionNO == 6019) { //登录返回
                        sendDeferredOpen();
                    }

                }
                break;
            // Pushes for functions 56004, 56005, 6020 and 6016 from module 90002 each re-check the
            // close orders and may send the open leg.
            case 1002:
                int nFunctionNO = bundle.getInt("functionNO");
                if (moduleId == 90002
                        && (nFunctionNO == 56004
                        || nFunctionNO == 56005
                        || nFunctionNO == 6020
                        || nFunctionNO == 6016)) {
                    PbLog.d(TAG, "接收到交易推送" + nFunctionNO);
                    sendDeferredOpen();
                }
                break;
            case 1003:
                // Only a request still waiting in either list counts; a notice for an already
                // answered request is ignored.
                int nRequestNo = msg.getData().getInt("requestNO");
                if (openRequestIds.contains(Integer.valueOf(nRequestNo))
                        || closeRequestIds.contains(Integer.valueOf(nRequestNo))) {   //请求处于发送状态
                    dissmissKJFSProgressAndShowTimeoutHint();
                    cancelTimers();
                    closeRecord = null;
                    openRecord = null;
                }
                break;
            case 1004:
                // Any 1004 message from module 90002 abandons the running reverse, whichever
                // request it concerns.
                if (moduleId == 90002) {
                    dissmissKJFSProgressAndShowTimeoutHint();
                    cancelTimers();
                    closeRecord = null;
                    openRecord = null;
                }
                break;
        }
    }

    /**
     * 反手推送事件 登录之后补发开仓 平仓单成功后补发开仓
     */
    private void sendDeferredOpen() {
        // checkCloseOrdersDone clears closeRecord when the close leg ends either way, so once the
        // open order has been sent, later calls stop here.
        if (closeRecord == null) {
            return;
        }
        if (checkCloseOrdersDone()) {
            // The open order goes out only if it is unsent (status empty or "0") and names a
            // stock; setting status "1" afterwards blocks a second send.
            if ((openRecord.mWTZT.isEmpty() || openRecord.mWTZT.equals("0")) && !openRecord.mStockCode.isEmpty()) {
                sendOrder(openRecord, false);
                PbLog.d(TAG, "发出开仓请求...");
                openRecord.mWTZT = "1"; //已委托
            }
        }
    }

    /**
     * Returns false until at least one close order number is recorded and every close chunk is
     * sent and answered. Status "2" means all filled
     * and "3" means a close order failed, which blocks the open leg for good. Otherwise today's
     * orders are scanned for the recorded numbers.
     */
    private boolean checkCloseOrdersDone() {
        if (closeWtbhList == null || closeWtbhList.size() == 0 || isCloseSending || closeRequestIds.size() > 0) {
            return false;
        }
        if (closeRecord.mWTZT.equals(WT_STATUS_ALL_PC_DONE)) {//全部成功
            return true;
        } else if (closeRecord.mWTZT.equals(WT_STATUS_PC_UNDONE)) {
            return false;
        } else {
            // Each order row is matched on field "65" against the recorded numbers and on field
            // "63" against the close stock code (ignoring case); field "156" is the status that is
            // tested.
            PbTradeData tradeData = PbJYDataManager.getInstance().getCurrentTradeData(tradeCid);
            if (tradeData != null) {
                JSONObject cdInfo = tradeData.GetDRWT_ORIGNAL_DATA();
                if (cdInfo != null) {
                    JSONArray ja = (JSONArray) cdInfo.get("data");
                    if (ja != null) {
                        for (int i = 0; i < ja.size(); i++) {
                            JSONObject jo = (JSONObject) ja.get(i);
                            String wtbh = jo.getAsString("65");
                            String stockCode = jo.getAsString("63");

                            for (int j = 0; j < closeWtbhList.size(); j++) {
                                String id = closeWtbhList.get(j);
                                if (wtbh.equals(id) && closeRecord != null && stockCode.equalsIgnoreCase(closeRecord.mStockCode)) {
                                    String cdStatus = jo.getAsString("156");
                                    // A filled order is removed, so it counts only once across
                                    // calls, and the leg completes only when the list is empty;
                                    // two chunks, for example, need two filled rows, which may be
                                    // seen in separate pushes.
                                    if (PbDataTools.isTradeSucceed(cdStatus)) {//全部成功
                                        closeWtbhList.remove(id);
                                        if (closeWtbhList.size() == 0) {
                                            closeRecord.mWTZT = WT_STATUS_ALL_PC_DONE; //所有平仓完成
                                            PbLog.d(TAG, "所有平仓都成交" + new Date());
                                            cancelTimers();
                                            closeRecord = null;
                                            return true;
                                        }
                                    } else if (!PbDataTools.isCDStatusEnabled(cdStatus)) { //不可撤
                                        PbLog.d(TAG, "平仓未全部成功");
                                        closeRecord.mWTZT = WT_STATUS_PC_UNDONE; //有平仓失败
                                        cancelTimers();
                                        closeRecord = null;
                                    } else {
                                        // Still cancellable: status "1" is what lets
                                        // cancelCloseOrders cancel the remaining numbers when the
                                        // timer fires.
                                        closeRecord.mWTZT = WT_STATUS_PC_DOING_AND_KC; //已委托
                                    }
                                    // Stops at the first recorded number matching this row, so the
                                    // inner index is not used again after a removal shrinks the
                                    // list.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * @param fromPageId   from页面id
     * @param toPageId     to页面id
     * @param closeRecord  平仓动态参数（对象）
     * @param openRecord   开仓动态参数（对象）
     * @param tradeCid     客户端id
     * @param pbHandler    处理消息队列
     */
    public void startKjFs(int fromPageId, int toPageId, PbTradeLocalRecord closeRecord, PbTradeLocalRecord openRecord, int tradeCid, PbHandler pbHandler) {
        // The handler is replaced even when the request is refused below.
        handler = pbHandler;
        // A reverse counts as running while both records are set and the client id captured at its
        // start matches the current one; switching client lets a new reverse replace the old
        // state.
        if (this.openRecord != null && this.closeRecord != null && lastCid != -1 && lastCid == PbJYDataManager.getInstance().getCurrentCid()) {
            Toast.makeText(PbActivityStack.getInstance().currentActivity(), "之前的快捷反手还未完成，请稍后再操作！", Toast.LENGTH_SHORT).show();
            return;
        }
        this.closeRecord = closeRecord;
        this.openRecord = openRecord;
        lastCid = PbJYDataManager.getInstance().getCurrentCid();
        // Re-enabled so that an earlier failure does not stop the chunk loop of this reverse.
        isActive = true;
        cancelTimers(); // 上一次反手留下的自动撤单定时器不作用于本次
        closeWtbhList.clear();
        if (closeRequestIds == null) {
            closeRequestIds = new ArrayList<Integer>();
        }
        closeRequestIds.clear();
        if (openRequestIds == null) {
            openRequestIds = new ArrayList<Integer>();
        }
        openRequestIds.clear();

        PbUser user = PbJYDataManager.getInstance().getCurrentUser();
        if (user != null) {
            increQueryFlag = user.getIncreQueryFlag();
        }

        // The close leg is sent only when the open record is unsent and names a stock; tradeCid
        // and splitNum are set only on this path.
        if ((openRecord.mWTZT.isEmpty() || openRecord.mWTZT.equals("0")) && !openRecord.mStockCode.isEmpty()) { //有未委托完成的数据
            this.fromPageId = fromPageId;
            this.toPageId = toPageId;
            this.tradeCid = tradeCid;
            // 获得拆单数量
            splitNum = PbPreferenceEngine.getInstance().getInt("MySettingConfig", "DEFAULT_CHAIDAN_NUM_QQ", 0);

            // Only the close leg is sent here; the open leg follows from sendDeferredOpen once the
            // close orders are filled.
            sendOrder(this.closeRecord, true);
        }
    }

    /**
     * Each request number goes into the list of its leg, which is how processMsg tells close
     * responses from open ones.
     */
    private void sendOrder(PbTradeLocalRecord record, boolean isCloseRecord) { //拆单
        int totalNum = (int) PbSTD.StringToValue(openRecord.mWTSL);
        fromPageId = PbUIManager.getInstance().getTopPageId();
        toPageId = PbUIManager.getInstance().getTopPageId();
        // Splitting applies only when 0 < splitNum < total: total 25 with splitNum 10 sends 10, 10
        // and 5, 200 ms apart, while splitNum 0 or 30 sends one request with record.mWTSL.
        if (splitNum > 0 && splitNum < totalNum) {
            // Stays true until the close loop ends, so checkCloseOrdersDone returns false while
            // chunks are still going out.
            isCloseSending = isCloseRecord;
            new Thread(() -> {
                handler.post(() -> {
                    // The timeout grows with the chunk count: total 25 with splitNum 10 gives 200
                    // * 2 + wtTimeoutMs, because integer division drops the remainder chunk.
                    showKJFSProgress((WT_INTERVAL_TIME * (splitNum == 0 ? 1 : totalNum / splitNum)) + wtTimeoutMs, isCloseRecord);
                    PbLog.d(TAG, "fsmanager1==:showKJFSProgress");
                });
                int number = totalNum;
                while (number > 0) {
                    // processMsg clears isActive when a chunk fails, so the rest of the quantity
                    // is never sent.
                    if (!isActive) {
                        PbLog.d("拆单终止...");
                        break;
                    }
                    int n = 0;
                    if (number > splitNum) {
                        n = splitNum;
                    } else {
                        n = number;
                    }
                    number = number - n;
                    String wtsl = PbSTD.IntToString(n);
                    // 请求号登记完之前不处理其返回
                    synchronized (PbKJFSManager.this) {
                    // Holding the instance lock across Request_WT and the list add makes a quick
                    // response wait in processMsg until its number is registered; otherwise it
                    // would match neither list and get flag 0.
                    int requestId = PbJYDataManager.getInstance().Request_WT(-1, fromPageId, toPageId, record.mMarketCode, record.mStockCode, record.mMMLB, record.mKPBZ, wtsl, record.mWTPrice, record.mGDZH, record.mXWH, record.mBDFlag, record.mSJType);
                    if (isCloseRecord) {
                        closeRequestIds.add(requestId);
                    } else {
                        openRequestIds.add(requestId);
                    }
                    }
                    try {
                        Thread.sleep(WT_INTERVAL_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Also reached after an early break, so the flag does not stay set once the loop
                // ends.
                isCloseSending = false;
            }).start();

        } else {

            // This path takes no lock itself; when sendDeferredOpen calls it, processMsg already
            // holds the lock.
            int requestId = PbJYDataManager.getInstance().Request_WT(-1, fromPageId, toPageId, record.mMarketCode, record.mStockCode, record.mMMLB, record.mKPBZ, record.mWTSL, record.mWTPrice, record.mGDZH, record.mXWH, record.mBDFlag, record.mSJType);
            if (isCloseRecord) {
                closeRequestIds.add(requestId);
            } else {
                openRequestIds.add(requestId);
            }
            showKJFSProgress(wtTimeoutMs, isCloseRecord);
            PbLog.d(TAG, "fsmanager2==:showKJFSProgress");
        }
    }

    /**
     * 启动定时取消平仓
     */
    private void startAutoCancelTimer() {
        // Called once every close response is in; earlier timers are stopped before new ones are
        // scheduled.
        if (closeRecord == null && openRecord == null) {
            return;
        }
        cancelTimers();
        PbLog.d(TAG, "开启自动撤单timer...");
        // 获得自动撤单时间设置项
        int autoCancelSeconds = PbPreferenceEngine.getInstance().getInt("MySettingConfig", "KJFS_ZDCD_TIME_QQ", 10);
        // 获得拆单数量
        int splitSize = PbPreferenceEngine.getInstance().getInt("MySettingConfig", "DEFAULT_CHAIDAN_NUM_QQ", 0);
        PbSTD.StringToValue(openRecord.mWTSL);

        // A setting of 0 or less disables both the automatic cancel and the sync poll; the
        // cancelTimers call above has still run.
        if (autoCancelSeconds <= 0) {
            return;
        }
        cancelTimer = new Timer(); // 启动定时撤单
        long cancelDelay = 0;
        // With splitting, 3000 ms are added to the configured seconds, otherwise 50 ms; the
        // default 10 s gives 13000 or 10050 ms.
        if (splitSize != 0) {
            cancelDelay = (1000L * autoCancelSeconds) + 3000;
        } else {
            cancelDelay = (1000L * autoCancelSeconds) + 50;
        }
        cancelTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                PbLog.d(TAG, "触发平仓撤单timer");
                cancelCloseOrders();
            }
        }, cancelDelay);

        // Finds the smallest count for which 3000 * count is at least cancelDelay - 1.
        long intervalCount = 0;
        while (true) {
            if ((cancelDelay - 1) - (3000 * intervalCount) <= 0) {
                break;
            }
            intervalCount++;
        }
        // The first poll delay makes the 3000 ms polls land 1 ms before the cancel fires: for
        // 10050 ms the count is 4 and the delay 10049 - 9000 = 1049, giving polls at 1049, 4049,
        // 7049 and 10049 ms; for 13000 ms the delay is 999, ending at 12999 ms.
        long realMod = (cancelDelay - 1) - ((intervalCount - 1) * 3000);
        synFlashTimer = new Timer();
        synFlashTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                PbJYDataManager.getInstance().wtSynFlash();
                PbLog.d("反手查当日委托==");
            }
        }, realMod < 0 ? 1 : realMod, 3000);
    }

    /**
     * 平仓撤单
     */
    private synchronized void cancelCloseOrders() {
        // Runs on the cancel timer thread under the instance lock; the poll is stopped first,
        // whatever the outcome.
        if (synFlashTimer != null) {
            synFlashTimer.cancel();
        }
        // With no recorded numbers or no close leg there is nothing to cancel, and closeRecord is
        // cleared either way.
        if (closeRecord == null || closeWtbhList.size() <= 0) {
            closeRecord = null;
            PbLog.d(TAG,
                    closeWtbhList.size() <= 0 ? "触发平仓撤单timer但是由于mPingcangWTBH.size() == 0 被return!"
                            : "触发平仓撤单timer但是由于mTradeRecordPC == null 被return!");
            return;
        }
        // If the trade session is no longer logged in, no cancel is sent and the close leg is
        // dropped.
        if (!PbJYDataManager.getInstance().getCurrentTradeData(tradeCid).mTradeLoginFlag) {
            closeRecord = null;
            return;
        }
        // Each remaining number gets a cancel request, spaced by the trade data's
        // m_wtIntervalTime, which sleeps this timer thread while it holds the lock. Clearing
        // closeRecord afterwards makes sendDeferredOpen return early, so the open leg is not sent.
        if (closeRecord.mWTZT.equals(WT_STATUS_PC_DOING_AND_KC)) {
            PbTradeLocalRecord record = closeRecord;
            for (int i = 0; i < closeWtbhList.size(); i++) {
                String wtbh = closeWtbhList.get(i);
                PbLog.d(TAG, "准备撤掉 WTBH:" + wtbh);
                cancelOrder(record, wtbh);
                try {
                    Thread.sleep(PbJYDataManager.getInstance().getCurrentTradeData(tradeCid).m_wtIntervalTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            closeRecord = null;
        } else {
            // Any other status, such as one never updated by a matching row, drops both legs
            // without cancelling anything.
            closeRecord = null;
            openRecord = null;
        }
    }

    /**
     * The record passed in is the live closeRecord, so the fields copied from the matched row
     * overwrite its own.
     */
    private void cancelOrder(PbTradeLocalRecord record, String targetWtbh) {
        if (record == null)
            return;

        JSONObject cdInfo = PbJYDataManager.getInstance().getCurrentTradeData(tradeCid).GetDRWT_ORIGNAL_DATA();
        JSONArray cdArray = (JSONArray) cdInfo.get("data");

        fromPageId = PbUIManager.getInstance().getTopPageId();
        toPageId = PbUIManager.getInstance().getTopPageId();
        boolean canCd = false;
        String tip = "撤单时没有找到这个委托==..";
        // The loop stops at the first row with the target number, whether or not that order can be
        // cancelled; when no row matches, the default tip is logged.
        for (int i = 0; i < cdArray.size(); i++) {
            JSONObject cdItem = (JSONObject) cdArray.get(i);

            String wtbh = cdItem.getAsString("65");
            record.mStockCode = cdItem.getAsString("63");
            if (!wtbh.equalsIgnoreCase(targetWtbh)) { //如果委托不对应就查找下个
                continue;
            }
            String cdStatus = cdItem.getAsString("156");
            // The cancel request is built from row fields "65", "160", "54", "63" and "162", plus
            // record.mGDZH and record.mXWH.
            if (PbDataTools.isCDStatusEnabled(cdStatus)) {//如果能撤单
                record.mWTBH = cdItem.getAsString("65");
                PbLog.d("正在撤掉 : " + record.mWTBH);
                record.mWTSHJ = cdItem.getAsString("160");

                record.mMarketCode = cdItem.getAsString("54");
                record.mXDXW = cdItem.getAsString("162");

                record.mWTZTMC = cdItem.getAsString("157");
                record.mBiaodiCode = cdItem.getAsString("121");
                record.mBiaodiMC = cdItem.getAsString("122");
                record.mWTPrice = cdItem.getAsString("129");
                record.mWTSL = cdItem.getAsString("130");
                PbJYDataManager.getInstance().Request_WTCD(-1, fromPageId, toPageId, record.mWTBH, record.mWTSHJ, record.mGDZH, record.mMarketCode, record.mStockCode, record.mXWH, record.mXDXW, null);
                canCd = true;
                break;

            } else { //如果不能撤单 或者状态不正确
                tip = "准备撤掉 : " + record.mWTBH + "但是委托状态不可撤:" + cdStatus;
                break;
            }
        }
        // 没有撤单时只记录原因
        if (!canCd) {
            PbLog.d(tip);
            return;
        }
    }

    /**
     * 取消定时器
     */
    private void cancelTimers() {
        // Timer.cancel lets a task that is already running finish; this is called on every new
        // reverse, on failures and when the close leg ends.
        if (cancelTimer != null)
            cancelTimer.cancel();
        cancelTimer = null;
        if (synFlashTimer != null)
            synFlashTimer.cancel();
        synFlashTimer = null;
    }

    /**
     * 弹出告警对话框
     *
     * @param alerMsg 弹出信息
     */
    private void showErrorDialog(String alerMsg) {
        // Bound to the top activity when first built and reused afterwards.
        if (alertDialog == null) {
            alertDialog = new PbAlertDialog(PbActivityStack.getInstance().currentActivity()).builder();
        }
        // While visible only the text changes, so several chunk failures show one dialog with the
        // latest message.
        if (alertDialog.isShowing()) {
            alertDialog.setMsg(alerMsg);
        } else {
            alertDialog.setTitle("委托").setMsg(alerMsg).setCancelable(false).setCanceledOnTouchOutside(false)
                    .setPositiveButton("确认", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PbLog.d(TAG, "fsmanager1==:showErrMsg ... dissmissKJFSProgress");
                            // Confirming also removes any progress dialog still on screen.
                            dissmissKJFSProgress();
                        }
                    }).show();
        }
    }

    /**
     * 发起请求后的loading框
     *
     * @param time         超时时间
     * @param isCloseModel 是否含平仓请求
     */
    protected void showKJFSProgress(int time, boolean isCloseModel) {
        // The previous dialog and its timeout timer are cleared first, so each send restarts the
        // countdown.
        dissmissKJFSProgress();
        PbLog.d(TAG, "fsmanager1==:showKJFSProgress"+ " ... dissmissKJFSProgress");
        if (progressDialog == null) {
            progressDialog = new Dialog(
                    PbActivityStack.getInstance().currentActivity(), R.style.AlertDialogStyle);
            progressDialog.setContentView(R.layout.pb_send_loading);
            progressDialog.setCancelable(false);
            // Back is consumed and asks for confirmation; confirming hides the dialog and clears
            // both records, so processMsg ignores later messages.
            progressDialog.setOnKeyListener((dialog, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    new PbAlertDialog(PbActivityStack.getInstance().currentActivity()).builder().setMsg("终止当前交易请求?")
                            .setPositiveButton("确定", v -> {
                                        dissmissKJFSProgress();
                                        openRecord = null;
                                        closeRecord = null;
                                    }
                            ).setNegativeButton("取消", v -> {

                    }).show();
                    return true;
                }
                return false;
            });
        }
        progressDialog.show();
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread posts the work to the handler, and the dismissal moves on to
                // the top activity's UI thread when there is one.
                if (handler != null) {
                    handler.post(() -> {
                        Activity top = PbActivityStack.getInstance().currentActivity();
                        if (top != null) {
                            top.runOnUiThread(() -> {
                                dissmissKJFSProgress();
                                PbLog.d(TAG, "fsmanager1==:run ... dissmissKJFSProgress");
                            });
                        } else {
                            PbLog.d(TAG, "fsmanager2==:run ... dissmissKJFSProgress");
                            dissmissKJFSProgress();
                        }
                        // Only an open-leg timeout drops openRecord here; a close-leg timeout
                        // keeps closeRecord until the task below runs.
                        if (!isCloseModel) {
                            openRecord = null;
                        }
                        // The task waits (m_wtIntervalTime / 200 + 2) * 200 ms; an interval of 500
                        // ms gives queueSize 3 and an 800 ms delay.
                        int queueSize = PbJYDataManager.getInstance().getCurrentTradeData(tradeCid).m_wtIntervalTime / WT_INTERVAL_TIME + 1;
                        final PbFrequencyControlUtils.MyTask sendUnknownTask = new PbFrequencyControlUtils.MyTask(
                                1236, () -> {
                            // Pending close requests take precedence: the handler receives -2000
                            // and closeRecord is dropped; otherwise pending open requests drop
                            // openRecord, and with neither pending only the log line runs.
                            if (closeRequestIds.size() != 0) {
                                handler.dispatchNetMsg(-2000, fromPageId, toPageId, PbJYDataManager.getInstance().getCurrentTradeData().cid);
                                closeRecord = null;
                            } else if (openRequestIds.size() != 0) {
                                handler.dispatchNetMsg(-2000, fromPageId, toPageId, PbJYDataManager.getInstance().getCurrentTradeData().cid);
                                openRecord = null;
                            }
                            PbLog.d(TAG, "发送交易连接错误对话窗..");
                        }, (queueSize + 1) * WT_INTERVAL_TIME);
                        PbFrequencyControlUtils.getInstance().addTaskAndReplaceLastOne(sendUnknownTask);
                    });
                }
            }
        }, time);
    }

    /**
     * 去除loading框
     */
    protected void dissmissKJFSProgress() {
        // Stops a pending timeout so that it cannot fire after a response has closed the dialog;
        // the reference is nulled only when the dialog was showing, so a hidden one is reused by
        // showKJFSProgress.
        if (progressTimer != null)
            progressTimer.cancel();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * 去除 loading 变成 toast 提示超时
     */
    protected void dissmissKJFSProgressAndShowTimeoutHint() {
        // Works like dissmissKJFSProgress, but the toast appears only if the dialog was actually
        // showing.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            ToastUtils.showToast("委托响应超时，请稍后查看委托");
            progressDialog.cancel();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}

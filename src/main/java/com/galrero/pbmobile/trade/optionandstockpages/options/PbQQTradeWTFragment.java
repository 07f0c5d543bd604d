/*
 * Shows the day's option orders in a list and lets the user cancel one of them. When the page
 * becomes visible, it registers its handler with PbJYDataManager, may request quotes, and starts
 * an order sync behind a waiting animation that a timer guards. The trade module calls back
 * through the base fragment with pushes, all-return replies and timeouts. These callbacks rebuild
 * the adapter from the cached GetDRWT() "data" array or stop the animation. A cancel tap in the
 * adapter comes back as MSG_CANCEL_ORDER and becomes a PbTradeLocalRecord sent with Request_WTCD.
 * The request ids, timeoutTimer and cancelReturned fields link each request path to its reply
 * path.
 */
package com.galrero.pbmobile.trade.optionandstockpages.options;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.galrero.commutils.fileutils.PbLog;
import com.galrero.commutils.fileutils.PbPreferenceEngine;
import com.galrero.commutils.strbuf.PbSTD;
import com.galrero.pbmobile.customui.PbAlertDialog;
import com.galrero.pbmobile.customui.PbHandler;
import com.galrero.pbmobile.customui.ToastUtils;
import com.galrero.pbmobile.trade.optionandstockpages.options.adapters.OptionEntrustAdapter;
import com.galrero.pbmobile.trade.optionandstockpages.options.views.OptionEntrustViewHolder;
import com.galrero.pbmobile.trade.tradedetailpages.PbTradeBaseFragment;
import com.galrero.pbmobile.trade.tradedetailpages.PbTradeDetailActivity;
import com.galrero.pbmobile.utils.PbFrequencyControlUtils;
import com.galrero.pbmobile.utils.PbMsgPreProcessor;
import com.galrero.uimanager.data.PbGlobalData;
import com.galrero.uimanager.data.PbJYDataManager;
import com.galrero.uimanager.data.PbTradeData;
import com.galrero.uimanager.data.PbTradeLocalRecord;
import com.galrero.uimanager.uidefine.PbUIPageDef;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class PbQQTradeWTFragment extends PbTradeBaseFragment<OptionEntrustViewHolder<Activity>> {

    /**
     * Created in initData with mBaseHandler, so row actions in the list can post MSG_CANCEL_ORDER
     * back to onOtherMsgReceived.
     */
    private OptionEntrustAdapter adapter;
    private Dialog dialog;
    /**
     * Id of the most recent Request_WTCD. onDataAllReturn compares replies against it to close the
     * confirmation dialog.
     */
    private int wtRequestId;
    /**
     * Id of the last Request_DRWT. Only a 6019 reply carrying this id stops the waiting animation.
     */
    private int drwtRequestId;
    // 如果超过一定时间还没有收到CW返回，则隐藏委托等待动画
    private Timer timeoutTimer = null;
    /**
     * Created on the first cancel and reused after that. Each later cancel dismisses and clears it
     * before filling it again.
     */
    private PbAlertDialog alertDialog;

    /**
     * 标记撤单是否已返回，避免多次撤单或收不到回调时等待动画一直显示
     */
    private boolean cancelReturned;

    @Override
    protected int getOwner() {
        return PbUIPageDef.PBPAGE_ID_TRADE_OPTION_WT;
    }

    @Override
    protected int getReceiver() {
        return PbUIPageDef.PBPAGE_ID_TRADE_OPTION_WT;
    }

    @Override
    protected int getPagerId() {
        return PbUIPageDef.PBPAGE_ID_TRADE_OPTION_WT;
    }

    @Override
    protected OptionEntrustViewHolder getViewHolder() {
        return new OptionEntrustViewHolder(getActivity());
    }

    @Override
    public void initData() {
        super.initData();
        adapter = new OptionEntrustAdapter(getContext(), mBaseHandler);
        viewHolder.setAdapter(adapter);
    }

    /**
     * 当fragment为当前页时，刷新行情，请求委托，更新列表
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            PbJYDataManager.getInstance().setHandler(mBaseHandler);
            // "0".equals(...) is false for null, so quotes are requested for any flag other than
            // the exact string "0", including a missing one.
            if (!"0".equals(PbJYDataManager.getInstance().getCurrentUser().getIncreQueryFlag())) {
                requestHqWithCDList();
            }
            syncWtWithProgress(true);
        } else {
            ((PbTradeDetailActivity) getActivity()).stopUpdateAnimation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the onHiddenChanged logic because onResume also runs while this fragment is
        // hidden. The hidden case is filtered out here.
        if (!isHidden()) {
            PbJYDataManager.getInstance().setHandler(mBaseHandler);
            if (!"0".equals(PbJYDataManager.getInstance().getCurrentUser().getIncreQueryFlag())) {
                requestHqWithCDList();
            }
            syncWtWithProgress(true);
        } else {
            ((PbTradeDetailActivity) getActivity()).stopUpdateAnimation();
        }
    }

    private int syncWtWithProgress(boolean withProgress) {
        if (withProgress) {
            showProgress();
        }
        // Returns the result of wtSynFlash. The cancel-reply path calls this method and ignores
        // the value.
        return wtSynFlash();
    }

    //获取委托信息
    public void selfUpdate() {
        showProgress();
        requestDRWTAllReturn();
    }

    /**
     * 委托当日全部回报
     */
    public void requestDRWTAllReturn() {
        // The returned id is stored so onDataAllReturn can tell this reply apart from other 6019
        // replies.
        drwtRequestId = PbJYDataManager.getInstance().Request_DRWT(-1, mOwner, mReceiver);
        PbLog.d("CDLOG", " request drwt");
    }

    /**
     * 网络断开处理
     */
    @Override
    public void onModuleCurrentStatus(Bundle data, JSONObject cacheResult, int accountSort, int owner, int recver, int nodeStatus, int errID, int stage) {
        super.onModuleCurrentStatus(data, cacheResult, accountSort, owner, recver, nodeStatus, errID, stage);

        //用于适配交易动画消失
        if (accountSort == 90002) {
            if (checkIfNeedDismissProgress(data)) {
                dissmissProgressAndShowTimeoutHint();
            }
        }
    }

    @Override
    public void onDataPush(JSONObject result, int accountSort, int owner, int subID, int pageid, int requestId, int bizCode) {
        switch (accountSort) {
            case 90002:
                // Set only by the subIDs listed below. Any other 90002 push leaves the animation
                // running and the list untouched.
                boolean finished = false;
                switch (subID) {
                    case 56005:// 委托回报
                    case 6020:// 委托状态推送
                        finished = true;
                        break;
                    case 56004://成交回报，内有一个数据表明当前数据是否处于刷新后
                        // A fill report ends the wait only when key "223" parses to 1. For
                        // example, "1" ends it, while "0", a missing key or a null result do not.
                        finished = result != null && PbSTD.StringToInt(result.getAsString("223")) == 1;
                        break;
                }
                if (finished) {
                    dissmissProgress();
                    // The list is rebuilt from the GetDRWT cache, not from the push payload. The
                    // work runs as a task with id 7 and 400 passed to PbFrequencyControlUtils, and
                    // the task is tied to this fragment's lifecycle.
                    PbFrequencyControlUtils.getInstance().addSingleTaskInSpecificIntervalWithFragmentLifecycle(
                            new PbFrequencyControlUtils.MyTask(7, () -> {
                                        JSONObject cache = PbJYDataManager.getInstance().getCurrentTradeData().GetDRWT();
                                        if (cache != null) {
                                            JSONArray list = (JSONArray) cache.get("data");
                                            adapter.setResultData(list);
                                        }
                                    }
                                    , 400), this);
                }
                break;
            case 90000:
                // Quote pushes from module 90000 go to predictWtStatusChangedWithHQPush.
                predictWtStatusChangedWithHQPush();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDataAllReturn(JSONObject result, int accountSort, int owner, int subID, int pageid, int requestId, int bizCode) {
        if (subID == 6019) {
            // Every 6019 reply refreshes the list. The animation stops only for the reply to our
            // own Request_DRWT, so other replies cannot end a wait that is still in progress.
            if (drwtRequestId == requestId) {
                dissmissProgress();
            }
            JSONObject cache = PbJYDataManager.getInstance().getCurrentTradeData().GetDRWT();
            if (cache != null) {
                JSONArray list = (JSONArray) cache.get("data");
                adapter.setResultData(list);
            }
        } else {
            // For any other subID, a reply matching the last cancel request closes the
            // confirmation dialog if it is still showing.
            if (requestId == wtRequestId) {
                //用于适配交易动画消失
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        }

        // This check runs after the branch above, so a 6022 reply can close the dialog and also be
        // handled here. Setting cancelReturned stops a pending timer from dispatching -2000.
        if (subID == 6022) {
            cancelReturned = true;
            dissmissProgress();
            String msg = result.getAsString("2");
            // A negative bizCode shows the server text from key "2". Any other value shows a fixed
            // success toast.
            if (bizCode < 0) {
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mActivity, "撤单请求已发送成功", Toast.LENGTH_SHORT).show();
            }
            // Starts a resync without the animation through task 17, using
            // addTaskAndReplaceLastOne with 400 and false.
            PbFrequencyControlUtils.getInstance().addTaskAndReplaceLastOne(new PbFrequencyControlUtils.MyTask(17
                    , () -> syncWtWithProgress(false)
                    , 400, false));
        }
    }

    @Override
    public PbMsgPreProcessor getMsgPreProcessor() {
        return PbMsgPreProcessor.checkObject(getActivity());
    }

    @Override
    public void onOtherMsgReceived(Message msg, JSONObject result, int accountSort, int owner, int recver, int subID, int pageid, int bizCode) {
        switch (msg.what) {
            case OptionEntrustAdapter.MSG_CANCEL_ORDER:
                // arg1 carries the row position that the adapter sent.
                cancelOrderAt(msg.arg1);
                break;
        }
    }

    @Override
    public void onDataTimeOut(@Nullable JSONObject result, int subID, int owner, int accountSort, int pageid, int requestId, int bizCode) {
        // Uses the text from key "2" when present, or a default timeout message otherwise. The
        // dialog can only be closed with its single button.
        String msg = null;
        if (result != null) {
            msg = result.getAsString("2");
        }
        if (msg == null) {
            msg = "发送数据超时";
        }
        dissmissProgress();
        new PbAlertDialog(mActivity).builder()
                .setTitle("提示")
                .setMsg(msg)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositiveButton("确认", view -> {
                }).show();
    }

    /**
     * 撤单
     */
    private void cancelOrderAt(int position) {
        // Stops before reading any data if the network check fails.
        if (!checkNetworkBeforeWtRequestAndShowHint()) {
            return;
        }
        PbTradeLocalRecord rec = new PbTradeLocalRecord();
        // The position indexes the same cached GetDRWT "data" array the adapter was given. A
        // position at or past its size, or a null row, is ignored.
        JSONArray list = (JSONArray) PbJYDataManager.getInstance().getCurrentTradeData().GetDRWT().get("data");
        if (position >= list.size()) {
            return;
        }
        JSONObject content = (JSONObject) list.get(position);
        if (content == null) {
            return;
        }
        rec.mStockCode = content.getAsString("63");
        rec.mMarketCode = content.getAsString("54");
        StringBuffer hqCode = new StringBuffer();
        StringBuffer hqName = new StringBuffer();
        // The name comes first from the quote lookup through the two buffers. If that is empty it
        // falls back to key "64", and then to "" when that is also null or empty.
        PbTradeData.GetHQMarketAndCodeFromTradeMarketAndCode(rec.mMarketCode, rec.mStockCode, hqCode, hqName);
        rec.mStockMC = hqName.toString();
        if (rec.mStockMC.isEmpty()) {
            rec.mStockMC = content.getAsString("64");
            if (TextUtils.isEmpty(rec.mStockMC)) {
                rec.mStockMC = "";
            }
        }
        rec.mWTBH = content.getAsString("65");
        rec.mWTSHJ = content.getAsString("160");
        rec.mGDZH = content.getAsString("52");
        rec.mXWH = content.getAsString("161");
        rec.mXDXW = content.getAsString("162");
        rec.mWTZT = content.getAsString("156");
        rec.mWTZTMC = content.getAsString("157");
        rec.mBiaodiCode = content.getAsString("121");
        rec.mBiaodiMC = content.getAsString("122");
        rec.mWTPrice = content.getAsString("129");
        rec.mKZZD = content.getAsString("44");
        String wtsl = content.getAsString("130");
        String cjsl = content.getAsString("113");
        // The cancel quantity is the order quantity ("130") minus the filled quantity ("113"). A
        // null or empty value counts as 0. For example, "10" and "3" give "7", and "10" with a
        // null fill gives "10".
        int iWTSL = 0;
        int iCJSL = 0;
        if (wtsl != null) {
            if (wtsl.length() == 0) {
                wtsl = "0";
            }
            iWTSL = (int) PbSTD.StringToValue(wtsl);
        }
        if (cjsl != null) {
            if (cjsl.length() == 0) {
                cjsl = "0";
            }
            iCJSL = (int) PbSTD.StringToValue(cjsl);
        }
        rec.mWTSL = String.valueOf(iWTSL - iCJSL);
        // The dialog is created on the first cancel and dismissed before reuse after that. In both
        // cases clear() empties it before new content is set.
        if (alertDialog != null) {
            alertDialog.dismiss();
        } else {
            alertDialog = new PbAlertDialog(getActivity()).builder();
        }
        alertDialog.clear();
        // The preference defaults to true. Only when it is false is the cancel sent at once,
        // without a confirmation dialog.
        if (!PbPreferenceEngine.getInstance().getBoolean("MySettingConfig", "Is_XDCDFS_Set_QQ", true)) {
            wtRequestId = PbJYDataManager.getInstance().Request_WTCD(-1, mOwner, mReceiver,
                    rec.mWTBH, rec.mWTSHJ, rec.mGDZH, rec.mMarketCode, rec.mStockCode,
                    rec.mXWH, rec.mXDXW, rec.mKZZD);
            showProgress();
        } else {
            // Label and value strings alternate in pairs, six pairs in all, for
            // setSelfDefinedTenTxt.
            ArrayList<String> arr = new ArrayList<>();
            arr.add("委托编号:");
            arr.add(rec.mWTBH);
            arr.add("委托日期:");
            arr.add(rec.mWTSHJ);
            arr.add("委托状态:");
            arr.add(rec.mWTZTMC);
            arr.add("合约名称:");
            arr.add(rec.mStockMC);
            arr.add("委托价格:");
            arr.add(rec.mWTPrice);
            arr.add("撤单数量:");
            arr.add(rec.mWTSL);
            alertDialog.setTitle("撤单确认")
                    .setSelfDefinedTenTxt(arr)
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .setPositiveButton("确认", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sends a request built from the same record shown in the dialog, and
                            // overwrites wtRequestId so only this reply closes the dialog.
                            wtRequestId = PbJYDataManager.getInstance().Request_WTCD(-1, mOwner, mReceiver,
                                    rec.mWTBH, rec.mWTSHJ, rec.mGDZH, rec.mMarketCode, rec.mStockCode,
                                    rec.mXWH, rec.mXDXW, rec.mKZZD);
                            alertDialog.reSetSelfDefinedTenTxt();
                            showProgress();
                        }
                    })
                    .setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .show();
        }

    }


    /**
     * 撤单用的进度显示方法，超时无反馈时自动关闭等待动画
     */
    protected void showProgress() {
        // Calling this first cancels any earlier timer and animation, so repeated waits never
        // leave two timers running. If the network check then fails, the method returns with the
        // animation already stopped.
        dissmissProgress();
        if (!checkNetworkBeforeWtRequest()) {
            return;
        }
        // Cleared at the start of every wait. Only a 6022 reply sets it again.
        cancelReturned = false;
        ((PbTradeDetailActivity) getActivity()).startUpdateAnimation(-1);
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = null;
        // java.util.Timer runs its task on a background thread, so the UI work is posted through
        // runOnUiThread. The delay is getWtTimeout() seconds times 1000. For example, 10 gives
        // 10000 ms.
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    // The activity may be finishing or destroyed by the time the timer fires. In
                    // that case nothing is touched.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        if (getActivity().isDestroyed()) {
                            return;
                        }
                        dissmissProgress();

                        // If no cancel reply has arrived, -2000 is dispatched through PbHandler
                        // together with the current trade data's cid.
                        if (!cancelReturned) {
                            ((PbHandler) mBaseHandler).dispatchNetMsg(-2000
                                    , mOwner
                                    , mReceiver
                                    , PbJYDataManager.getInstance().getCurrentTradeData().cid);
                        }
                    }
                }, 500L);
            }
        }, PbGlobalData.getInstance().getWtTimeout() * 1000);
    }

    // 关闭用户等待界面
    protected void dissmissProgress() {
        // The timer is cancelled but not nulled. showProgress replaces it before scheduling a new
        // one.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        ((PbTradeDetailActivity) getActivity()).stopUpdateAnimation();
    }

    // 等待超时时关闭等待界面并提示
    protected void dissmissProgressAndShowTimeoutHint() {
        // Does the same as dissmissProgress, but also tells the user that the order response timed
        // out.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        ToastUtils.showToast("委托响应超时，请稍后查看委托");
        ((PbTradeDetailActivity) getActivity()).stopUpdateAnimation();
    }

    /**
     * Builds a message with what 2001 and a bundle holding an empty "data" plus err, owner, recver
     * and reservId. The timeout in showProgress calls PbHandler's dispatchNetMsg instead of this
     * method.
     */
    public void dispatchNetMsg(int err, int owner, int recver, int reservId) {
        Message msg = mBaseHandler.obtainMessage();
        msg.what = 2001;
        Bundle bundle = new Bundle();
        bundle.putString("data", "");
        bundle.putInt("err", err);
        bundle.putInt("owner", owner);
        bundle.putInt("recver", recver);
        bundle.putInt("reservId", reservId);
        msg.setData(bundle);
        mBaseHandler.sendMessage(msg);
    }
}

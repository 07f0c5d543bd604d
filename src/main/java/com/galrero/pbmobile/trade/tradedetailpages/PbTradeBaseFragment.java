/*
 * Base for the trade detail pages. onCreate takes the owner and receiver ids from the subclass and
 * builds a TradePageHandler, and initView makes the subclass's view the page root. The page
 * registers that handler under getPagerId while visible and unregisters it on pause. Incoming
 * messages pass the pre-processor, then go by msg.what to overridable callbacks that only log
 * unless overridden. Background work runs one task at a time on workerThread: the quote
 * subscription for cancellable orders and the price-crossing check. uiHandler posts delayed work
 * back to the main thread until onDestroy clears it.
 */
package com.galrero.pbmobile.trade.tradedetailpages;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;

import com.galrero.commutils.fileutils.PbJSONArray;
import com.galrero.commutils.fileutils.PbJSONObject;
import com.galrero.commutils.fileutils.PbLog;
import com.galrero.commutils.strbuf.PbSTD;
import com.galrero.h5browser.engine.impl.PbH5Utils;
import com.galrero.hqunit.PbHQService;
import com.galrero.pbmobile.PbBaseFragment;
import com.galrero.pbmobile.customui.PbHandler;
import com.galrero.pbmobile.trade.optionandstockpages.options.datamanagers.OptionDataManager;
import com.galrero.pbmobile.trade.reconnect.PbTradeNetworkManager;
import com.galrero.pbmobile.trade.tradedetailpages.utils.PbTradeDetailUtils;
import com.galrero.pbmobile.trade.utils.PbTradeUtils;
import com.galrero.pbmobile.utils.PbMsgPreProcessor;
import com.galrero.uimanager.data.PbCodeInfo;
import com.galrero.uimanager.data.PbHQDataManager;
import com.galrero.uimanager.data.PbJYDataManager;
import com.galrero.uimanager.data.PbStockRecord;
import com.galrero.uimanager.data.PbTradeData;
import com.galrero.uimanager.data.tools.PbViewTools;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * 交易详情页（持仓/委托/成交）的基类：创建页面的 Handler 与视图，分发模块消息，
 * 页面显示时把自己的页面号和 Handler 注册到 PbUIManager。
 *
 * @param <VH> 页面的视图（自身就是根 View）
 */
public abstract class PbTradeBaseFragment<VH extends View> extends PbBaseFragment {
    private static final String TAG = "PbTradeBaseFragment";

    protected Handler mBaseHandler;
    /**
     * Set once in onCreate from getOwner and getReceiver, then passed with each quote
     * subscription.
     */
    protected int mOwner;
    protected int mReceiver;
    /**
     * The same object that initView returns as the page root; null until initView runs.
     */
    protected VH viewHolder;
    /**
     * 单线程的后台执行器，空闲30秒后线程退出
     */
    protected ThreadPoolExecutor workerThread = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());

    /**
     * Bound to the main looper whatever thread builds the fragment, so posted runnables always run
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    protected abstract VH getViewHolder();

    protected abstract int getOwner();

    protected abstract int getReceiver();

    protected abstract int getPagerId();

    /**
     * 消息分发前交给它预处理，可为 null
     */
    public abstract PbMsgPreProcessor getMsgPreProcessor();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOwner = getOwner();
        mReceiver = getReceiver();
        // Built here, before initView and onResume, which rely on it for the network checks and
        // for page registration.
        mBaseHandler = new TradePageHandler();
    }

    @Override
    public View initView() {
        viewHolder = getViewHolder();
        return viewHolder;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            // A hidden fragment still gets onResume, so only a visible one registers; one shown
            // later registers through onHiddenChanged.
            registerTopPage(getPagerId(), mBaseHandler);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            registerTopPage(getPagerId(), mBaseHandler);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unRegTopPage(getPagerId());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears pending delayed runnables and messages so that none reaches this fragment after
        // it is destroyed.
        uiHandler.removeCallbacksAndMessages(null);
        if (mBaseHandler != null) {
            mBaseHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Unlike Activity.runOnUiThread, this always posts, even from the main thread, and takes a
     * delay.
     */
    public void runOnUiThread(Runnable runnable, long delayMillis) {
        uiHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * 刷新按钮：同步刷新全部交易数据
     */
    public void selfUpdate() {
        wtSynFlash();
    }

    /**
     * 同步刷新委托/持仓/资金，返回请求号（负数为失败）
     */
    public int wtSynFlash() {
        return PbJYDataManager.getInstance().wtSynFlash();
    }

    /**
     * 交易连接不可用（重连中或无网络）时返回 false
     */
    public boolean checkNetworkBeforeWtRequest() {
        return PbTradeUtils.checkNetWorkBeforeWtRequest(false, mBaseHandler);
    }

    /**
     * 同上，并提示用户
     */
    public boolean checkNetworkBeforeWtRequestAndShowHint() {
        return PbTradeUtils.checkNetWorkBeforeWtRequest(true, mBaseHandler);
    }

    /**
     * 交易连接已断开（模块状态为负，或重连状态文字为断开/无网络）时需要关闭等待动画
     */
    public boolean checkIfNeedDismissProgress(Bundle data) {
        // The checks run in order. Module id 90002 with a negative status wins; otherwise the
        // status text decides. A missing text is null and matches none of the three constants,
        // which gives false. For example, moduleId 90002 with status -3 returns true without
        // reading the text.
        if (data == null) {
            return false;
        }
        if (data.getInt("moduleId") == 90002 && data.getInt("status") < 0) {
            return true;
        }
        String msg = data.getString(PbTradeNetworkManager.KEY_MSG_STRING);
        return PbTradeNetworkManager.CONNECT_TYPE.DISCONNECTED.equals(msg)
                || PbTradeNetworkManager.CONNECT_TYPE.PREPARE_NEXT_CONNECT.equals(msg)
                || PbTradeNetworkManager.CONNECT_TYPE.NETWORK_UNAVAILABLE.equals(msg);
    }

    /**
     * 订阅可撤委托合约的行情（去重），以便根据行情判断委托是否可能成交
     */
    public void requestHqWithCDList() {
        // Runs on workerThread, off the main thread. It returns without subscribing when the quote
        // module, the trade data or the deduplicated code list is missing or empty.
        workerThread.execute(() -> {
            PbHQService hqService = (PbHQService) PbH5Utils.queryModule("PbModuleHQ");
            PbTradeData tradeData = PbJYDataManager.getInstance().getCurrentTradeData();
            if (hqService == null || tradeData == null) {
                return;
            }
            List<PbCodeInfo> codeInfos = PbTradeDetailUtils.getDistinctHQCodes(tradeData.GetDRWT_CD());
            if (codeInfos.isEmpty()) {
                return;
            }
            PbJSONArray codeArray = new PbJSONArray();
            for (PbCodeInfo codeInfo : codeInfos) {
                PbJSONObject item = new PbJSONObject();
                // Each entry is a JSON string with the market under "2" and the contract under
                // "3". The array goes under "1" of the request, with this page's owner and
                // receiver ids.
                item.put("2", PbSTD.IntToString(codeInfo.MarketID), false);
                item.put("3", codeInfo.ContractID, false);
                codeArray.add(item.getString());
            }
            PbJSONObject param = new PbJSONObject();
            param.put("1", codeArray.getString(), true);
            hqService.HQSubscribe(mOwner, mReceiver, 0, param.toJSONString());
        });
    }

    /**
     * 行情推送后：若某笔可撤委托的价格已被最新价穿越（买单最新价不高于委托价，卖单最新价不低于委托价），
     * 委托状态可能已变化，请求刷新交易数据
     */
    public void predictWtStatusChangedWithHQPush() {
        workerThread.execute(() -> {
            PbTradeData tradeData = PbJYDataManager.getInstance().getCurrentTradeData();
            if (tradeData == null) {
                return;
            }
            JSONArray cdList = tradeData.GetDRWT_CD();
            if (cdList == null) {
                return;
            }
            // Each element is cast to JSONObject. The trade market and code are mapped to the
            // quote market, and the quote code is written into hqCode.
            for (Object obj : cdList) {
                JSONObject order = (JSONObject) obj;
                StringBuffer hqCode = new StringBuffer();
                int hqMarket = PbTradeData.GetHQMarketAndCodeFromTradeMarketAndCode(order.getAsString("54"),
                        order.getAsString("63"), hqCode, null);
                PbStockRecord record = new PbStockRecord();
                // Orders with no cached option quote are skipped rather than compared.
                if (!PbHQDataManager.getInstance().getHQData_QQ().getData(record, (short) hqMarket, hqCode.toString(), false)) {
                    continue;
                }
                double latest = PbViewTools.getPriceByFieldNo(5, record);
                // A "112" value of 0 marks a buy; any other value is treated as a sell.
                boolean isBuy = PbSTD.StringToValue(order.getAsString("112")) == 0;
                if (PbTradeDetailUtils.isPriceCrossed(isBuy, latest, PbSTD.StringToValue(order.getAsString("129")))) {
                    PbLog.d(TAG, "行情穿越委托价,刷新委托:" + order.getAsString("65"));
                    OptionDataManager.getInstance().requestMoneyAndStock();
                    // Stops at the first crossing, so one push triggers at most one refresh
                    // request however many orders crossed.
                    return;
                }
            }
        });
    }

    // ---------------------------------------------------------------- 消息回调，子类按需重写

    public void onDataAllReturn(JSONObject jData, int moduleId, int owner, int functionNO, int recver,
                                int requestNO, int errorCode) {
        // Only logs by default; TradePageHandler routes msg.what 1000 here.
        PbLog.d(TAG, "onDataAllReturn functionNO=" + functionNO + " requestNO=" + requestNO);
    }

    public void onDataPush(JSONObject jData, int moduleId, int owner, int functionNO, int recver,
                           int requestNO, int errorCode) {
        PbLog.d(TAG, "onDataPush moduleId=" + moduleId + " functionNO=" + functionNO);
    }

    public void onDataTimeOut(@Nullable JSONObject jData, int functionNO, int owner, int moduleId, int recver,
                              int requestNO, int errorCode) {
        PbLog.d(TAG, "onDataTimeOut functionNO=" + functionNO + " requestNO=" + requestNO);
    }

    /**
     * 显示交易连接状态（KEY_MSG_STRING）于交易页头部，空串时隐藏
     */
    public void onModuleCurrentStatus(Bundle data, JSONObject jData, int moduleId, int owner, int recver,
                                      int status, int errorCode, int reserved) {
        // Other hosts, or a bundle without the key, leave the header unchanged.
        if (data != null && data.containsKey(PbTradeNetworkManager.KEY_MSG_STRING)
                && getActivity() instanceof PbTradeDetailActivity) {
            ((PbTradeDetailActivity) getActivity()).showTradeStatus(data.getString(PbTradeNetworkManager.KEY_MSG_STRING));
        }
    }

    public void onOtherMsgReceived(Message msg, JSONObject jData, int moduleId, int owner, int recver,
                                   int functionNO, int pageId, int errorCode) {
        PbLog.d(TAG, "onOtherMsgReceived what=" + msg.what);
    }

    /**
     * 页面的 Handler：先经 PbHandler 的预处理（返回 false 表示已处理完），再按消息类型回调本页
     */
    private class TradePageHandler extends PbHandler {
        @Override
        public void handleMessage(Message msg) {
            // Runs before the attachment test, so the pre-processor sees every message, even for a
            // detached page.
            if (!preHandleMessage(msg, getMsgPreProcessor())) {
                return;
            }
            // Callbacks use getActivity and the views, so messages arriving after the fragment is
            // detached are dropped.
            if (getActivity() == null || !isAdded()) {
                return;
            }
            Bundle bundle = msg.getData();
            Object obj = bundle.get("jData");
            // jData is null when the bundle holds no JSONObject under "jData", so callbacks must
            // allow a null jData.
            JSONObject jData = obj instanceof JSONObject ? (JSONObject) obj : null;
            int moduleId = bundle.getInt("moduleId");
            int owner = bundle.getInt("owner");
            int recver = bundle.getInt("recver");
            int functionNO = bundle.getInt("functionNO");
            int requestNO = bundle.getInt("requestNO");
            // errorCode is read as a long and narrowed to int.
            int errorCode = (int) bundle.getLong("errorCode");
            switch (msg.what) {
                case 1000:
                    onDataAllReturn(jData, moduleId, owner, functionNO, recver, requestNO, errorCode);
                    break;
                case 1002:
                    onDataPush(jData, moduleId, owner, functionNO, recver, requestNO, errorCode);
                    break;
                case 1003:
                    onDataTimeOut(jData, functionNO, owner, moduleId, recver, requestNO, errorCode);
                    break;
                case 1004:
                    // The bundle itself is passed along so onModuleCurrentStatus can read
                    // KEY_MSG_STRING.
                    onModuleCurrentStatus(bundle, jData, moduleId, owner, recver, bundle.getInt("status"), errorCode, 0);
                    break;
                default:
                    onOtherMsgReceived(msg, jData, moduleId, owner, recver, functionNO, recver, errorCode);
                    break;
            }
        }
    }
}

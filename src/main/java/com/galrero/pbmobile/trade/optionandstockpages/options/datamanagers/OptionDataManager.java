/*
 * Keeps a single shared manager for option position pages that turns the trade module's hold-stock
 * rows into display-ready rows, totals their floating gain and market value, subscribes quotes for
 * their contracts, and throttles trade-data sync requests. refreshPositionData enriches each row
 * in place using quote records, writing fields such as "141" and "518" that calFloatingGain later
 * sums, so a refresh must come before the totals. requestPositionHQPushData builds a deduplicated
 * list of quote contracts from holdings, and optionally from cancellable orders, then subscribes
 * it under the owner and receiver set through the chained setters. The two synchronized methods
 * share the instance lock, so a refresh and a total never run at the same time.
 */
package com.galrero.pbmobile.trade.optionandstockpages.options.datamanagers;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.galrero.commutils.fileutils.PbJSONArray;
import com.galrero.commutils.fileutils.PbJSONObject;
import com.galrero.commutils.fileutils.PbLog;
import com.galrero.commutils.strbuf.PbSTD;
import com.galrero.h5browser.engine.impl.PbH5Utils;
import com.galrero.hqunit.PbHQService;
import com.galrero.pbmobile.R;
import com.galrero.pbmobile.trade.optionandstockpages.utils.OptionStockUtils;
import com.galrero.pbmobile.trade.tradedetailpages.utils.PbTradeDetailUtils;
import com.galrero.pbmobile.utils.PbFrequencyControlUtils;
import com.galrero.uimanager.data.PbCodeInfo;
import com.galrero.uimanager.data.PbHQDataManager;
import com.galrero.uimanager.data.PbJYDataManager;
import com.galrero.uimanager.data.PbStockRecord;
import com.galrero.uimanager.data.PbTradeData;
import com.galrero.uimanager.data.tools.PbDataTools;
import com.galrero.uimanager.data.tools.PbViewTools;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * 期权数据管理类
 */

public class OptionDataManager {
    /**
     * Passed unchanged to HQSubscribe; set them with setOwnerAndReceiver before subscribing, or
     * both stay 0.
     */
    private int owner;
    private int receiver;
    /**
     * Used only by postMessage; while it is null, messages are dropped.
     */
    private Handler handler;

    //单线程执行器
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    //行情服务，进行行情数据订阅
    private final PbHQService hqService = (PbHQService) PbH5Utils.queryModule("PbModuleHQ");

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private OptionDataManager() {
    }

    /**
     * Returns this so setup can chain, e.g. getInstance().setOwnerAndReceiver(a, b).setHandler(h).
     */
    public OptionDataManager setOwnerAndReceiver(int owner, int receiver) {
        this.owner = owner;
        this.receiver = receiver;
        return this;
    }

    public OptionDataManager setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }

    /**
     * volatile is what makes the double-checked locking in getInstance work: another thread cannot
     * see the reference before the object is fully built.
     */
    private static volatile OptionDataManager instance;

    /**
     * The first check runs without the lock for speed. The second check inside the lock stops two
     * threads that both saw null from each creating an instance. The local copy limits how often
     * the volatile field is read.
     */
    public static OptionDataManager getInstance() {
        OptionDataManager local = instance;
        if (local == null) {
            synchronized (OptionDataManager.class) {
                local = instance;
                if (local == null) {
                    instance = local = new OptionDataManager();
                }
            }
        }
        return local;
    }

    /**
     * 频率控制下请求交易数据同步刷新
     */
    @WorkerThread
    public void requestMoneyAndStock() {
        // The sync is handed to the frequency-control utility as a task rather than run directly,
        // so repeated calls are throttled there.
        PbFrequencyControlUtils.getInstance().addTaskAtIntervals(new PbFrequencyControlUtils.MyTask(12,
                new Runnable() {
                    @Override
                    public void run() {
                        PbJYDataManager.getInstance().wtSynFlash();
                    }
                }, 500));
    }


    /**
     * 计算当前页面持仓总浮动盈亏，持仓市值，若持仓为空，对应显示为----
     *
     * @param rawHoldStockDatas 持仓数组
     * @param wantMarketValue   是否需要计算持仓市值
     * @return 计算结果
     */
    public synchronized String[] calFloatingGain(JSONArray rawHoldStockDatas, boolean wantMarketValue) {
        OptionStockUtils.checkIfMainThread("calFloatingGain invoked in main thread");

        String[] result;
        // A null or empty array gives two "----" placeholders, whatever wantMarketValue is.
        if (OptionStockUtils.isEmpty(rawHoldStockDatas)) {
            result = new String[]{
                    "----",
                    "----"
            };
        } else {
            // BigDecimal keeps decimal sums exact, e.g. "0.1" + "0.2" gives "0.3". toPlainString
            // keeps the results free of exponent notation.
            BigDecimal marketValue = BigDecimal.ZERO;
            BigDecimal recentFloatingGains = BigDecimal.ZERO;
            JSONObject stockData;
            for (Object obj : rawHoldStockDatas) {
                //step1: 累加浮动盈亏
                stockData = (JSONObject) obj;
                // Reads the "141" value that refreshPositionData wrote. Every row must hold a
                // numeric string here, or the BigDecimal constructor throws.
                recentFloatingGains = recentFloatingGains.add(new BigDecimal(stockData.getAsString("141")));
                //step2: 累加持仓市值
                if (wantMarketValue) {
                    // When wantMarketValue is false, the second result stays "0". Example: rows
                    // with "141" values "12.5" and "-2" give {"10.5", "0"}.
                    marketValue = marketValue.add(new BigDecimal(stockData.getAsString("518")));
                }
            }
            result = new String[]{
                    recentFloatingGains.toPlainString(),
                    marketValue.toPlainString()
            };
        }
        return result;
    }

    /**
     * 刷新持仓，持仓信息来自当前交易数据中的持仓
     */
    @SuppressWarnings("WeakerAccess")
    @WorkerThread
    public synchronized JSONArray refreshPositionData() {
        OptionStockUtils.checkIfMainThread("refreshPositionData invoked in main thread");

        // Stays null when there is no hold-stock object, so callers can get null back.
        JSONArray list = null;
        //从持仓管理模块中获取持仓信息
        JSONObject jsonObject = PbJYDataManager.getInstance().getCurrentTradeData().GetHoldStock();
        if (jsonObject != null) {
            // Rows are changed in place in the array that GetHoldStock returned, and that same
            // array is what this method returns.
            list = (JSONArray) jsonObject.get("data");

            boolean isBei, isQuanLi;
            for (int i = 0; i < list.size(); i++) {
                JSONObject data = (JSONObject) list.get(i);

                //计算标志及持仓各字段数据
                isBei = PbSTD.StringToValue(data.getAsString("125")) == 1;
                data.put("bdbz", isBei ? R.drawable.pb_position_bei : R.drawable.pb_position_bao);

                // isQuanLi is true when "112" parses to 0. For mmbz the beidui icon takes
                // priority, then the quanli icon, then yiwu.
                isQuanLi = PbSTD.StringToValue(data.getAsString("112")) == 0;
                data.put("mmbz", isBei ? R.drawable.pb_position_beidui : isQuanLi ? R.drawable.pb_position_quanli : R.drawable.pb_position_yiwu);

                String currentHoldStock = data.getAsString("135");//当前持仓
                // The count is cut to a whole number, e.g. "10.0" becomes 10, before it is
                // formatted.
                data.put("currentNum", PbSTD.IntToString((int) PbSTD.StringToValue(currentHoldStock)));

                PbStockRecord stockRecord = new PbStockRecord();
                String contract = data.getAsString("63");
                String market = data.getAsString("54");
                StringBuffer hqCodeBuffer = new StringBuffer();
                String hqCode;
                StringBuffer hqNameBuffer = new StringBuffer();
                String contractName;
                // Turns the trade market and contract into a quote market id, and fills the code
                // and name buffers used for the name and the quote lookup.
                int hqMarketId = PbTradeData.GetHQMarketAndCodeFromTradeMarketAndCode(market, contract, hqCodeBuffer, hqNameBuffer);
                hqCode = hqCodeBuffer.toString();
                // Contract name fallback order: the quote name from the conversion, then field
                // "64", then the trade contract "63".
                if (!TextUtils.isEmpty(hqNameBuffer.toString())) {
                    contractName = hqNameBuffer.toString();
                } else {
                    if (!TextUtils.isEmpty(data.getAsString("64"))) {
                        contractName = data.getAsString("64");
                    } else {
                        contractName = data.getAsString("63");
                    }
                }
                ArrayList<String> sysplit_Str = new ArrayList<String>();
                String displayName = contractName;
                // When the name splits, its two parts are joined with a newline so the name shows
                // on two lines. The result, trimmed, overwrites "64".
                if (PbDataTools.separateStringByGouGuorCP(displayName, sysplit_Str)) {
                    StringBuffer splitName = new StringBuffer();
                    splitName.append(sysplit_Str.get(0)).append("\n").append(sysplit_Str.get(1));
                    displayName = splitName.toString();
                }
                data.put("64", displayName.trim());
                //从行情模块获取合约行情数据
                PbHQDataManager.getInstance().getHQData_QQ().getData(stockRecord, (short) hqMarketId, hqCode, false);
                data.put("reservedDecimal", stockRecord.PriceDecimal);
                String price = PbViewTools.getStringByFieldID(stockRecord, PbViewTools.FIELD_NOW_PRICE);
                data.put("138", price);//当前价
                String qiZhi = "0";
                String price_trade;
                // "138" keeps the display string, but if that is not numeric the calculations use
                // the numeric price from getPriceByFieldNo instead.
                if (!PbTradeDetailUtils.isNumeric(price)) {
                    price_trade = String.valueOf(PbViewTools.getPriceByFieldNo(PbViewTools.FIELD_NOW_PRICE, stockRecord));
                } else {
                    price_trade = price;
                }
                price = price_trade;
                // Without an OptionRecord, the floating gain stays "0", the percentage stays "-",
                // dueDate stays "" and daysLeft stays 0.
                if (stockRecord.OptionRecord != null) {
                    qiZhi = PbTradeDetailUtils.calFloatingGain(isQuanLi, price, data.getAsString("136"), stockRecord.OptionRecord.StrikeUnit, currentHoldStock);//浮动盈亏
                }
                data.put("141", qiZhi);
                data.put("518", PbTradeDetailUtils.calShiZhi(isQuanLi, price, stockRecord.Multiplier, currentHoldStock));//市值
                String gainPercentStr = "-";
                // The percentage is only worked out for the quanli side, and only when the cost
                // price "136" does not parse to 0.
                if ((stockRecord.OptionRecord != null) && isQuanLi) {
                    String bearingPrice = data.getAsString("136");
                    if (PbSTD.StringToValue(bearingPrice) != 0) {
                        gainPercentStr = PbTradeDetailUtils.calFloatingGainPercent(isQuanLi, price, bearingPrice);
                    }
                }
                data.put("1010", gainPercentStr);//最新浮动盈亏比例
                data.put("optionType", R.drawable.pb_position_qi);

                String dueDate = "";
                if (stockRecord.OptionRecord != null) {
                    dueDate = PbViewTools.getStringByFieldID(stockRecord, PbViewTools.FIELD_STRIKE_DATE);//到期日
                }
                data.put("dueDate", dueDate);
                /*
                 * 公式 可用 = 持仓数量 - DJSL - XQ_DJSL
                 */
                String keyenable = data.getAsString("137");
                //没有可用字段或者不支持该字段值，则需要计算
                if (keyenable.equalsIgnoreCase("-99999999")) {
                    // Integer.valueOf needs "125" to be a plain integer string here.
                    int interfaceIndex = Integer.valueOf(data.getAsString("125"));
                    int close_djsl = PbJYDataManager.getInstance().getCurrentTradeData().GetDJSL(contract, market, isQuanLi, interfaceIndex);
                    int close_xq_djsl = PbJYDataManager.getInstance().getCurrentTradeData().GetXQ_DJSL(contract, market);
                    keyenable = String.valueOf((int) PbSTD.StringToValue(data.getAsString("135")) - close_djsl - close_xq_djsl);
                    if (Integer.parseInt(keyenable) < 0) {
                        keyenable = "0";
                    }
                    keyenable = PbSTD.IntToString(Integer.parseInt(keyenable));
                }
                data.put("137", keyenable);
                String causeTag = data.getAsString("152");

                int daysLeft = 0;
                if (stockRecord.OptionRecord != null) {
                    String day = stockRecord.OptionRecord.StrikeDate;
                    daysLeft = PbViewTools.getDaysDruationFromToday(day);
                }
                data.put("daysLeft", daysLeft);
                // A positive daysLeft gives "剩余N天". Zero gives "剩余0天" for quanli rows and
                // "等待权利方行权" for the others. A negative value gives "".
                data.put("daysExpression", daysLeft > 0 ? String.format("剩余%d天", daysLeft) : daysLeft == 0 ? isQuanLi ? "剩余0天" : "等待权利方行权" : "");

                // Covered (isBei) rows always store an empty "152".
                causeTag = isBei ? "" : causeTag;
                data.put("152", causeTag);
            }
        }
        return list;
    }

    @SuppressWarnings("SameParameterValue")
    private void postMessage(int what, Object arg) {
        // With no handler set, the message is dropped without error.
        if (handler == null)
            return;

        // obtainMessage takes a message from the pool already aimed at this handler, and
        // sendToTarget queues it on the handler's thread.
        Message message = handler.obtainMessage();
        message.what = what;
        message.obj = arg;
        message.sendToTarget();
    }


    /**
     * 行情订阅请求，进行持仓的行情订阅请求
     *
     * @param isRefresh 是否同时订阅可撤委托合约的行情
     */
    @WorkerThread
    public int requestPositionHQPushData(boolean isRefresh) {
        OptionStockUtils.checkIfMainThread("requestPositionHQPushData can not be called from main thread");

        // Without the quote service, it returns -9 and subscribes nothing.
        if (hqService == null) {
            return -9;
        }
        // Unique contracts are collected here, matched on market id and a case-insensitive
        // contract code, by a linear scan before each add.
        ArrayList<PbCodeInfo> codeInfoList = new ArrayList<PbCodeInfo>();
        //从持仓管理中获取持仓数据
        JSONObject stockList = PbJYDataManager.getInstance().getCurrentTradeData().GetHoldStock();

        if (stockList != null) {
            JSONArray data = (JSONArray) stockList.get("data");
            if (data != null) {
                for (int index = 0; index < data.size(); index++) {
                    JSONObject itemData = (JSONObject) data.get(index);
                    String market = itemData.getAsString("54");
                    String contract = itemData.getAsString("63");
                    boolean containMarket = false;
                    StringBuffer hqCodeBuffer = new StringBuffer();
                    //转换成行情的市场合约
                    int hqMarketId = PbTradeData.GetHQMarketAndCodeFromTradeMarketAndCode(market, contract, hqCodeBuffer, null);
                    for (int k = 0; k < codeInfoList.size(); k++) {
                        if ((hqMarketId == codeInfoList.get(k).MarketID) && (hqCodeBuffer.toString().equalsIgnoreCase(codeInfoList.get(k).ContractID))) {
                            containMarket = true;
                            break;
                        }
                    }
                    if (containMarket == false) {
                        codeInfoList.add(new PbCodeInfo((short) hqMarketId, hqCodeBuffer.toString()));
                    }
                }
            }
        }
        // With isRefresh, contracts of cancellable orders are added to the same list, so a
        // contract that is both held and pending is subscribed only once.
        if (isRefresh) {
            PbTradeData tradeData = PbJYDataManager.getInstance().getCurrentTradeData();
            if (tradeData != null) {
                JSONArray drwt_cd = tradeData.GetDRWT_CD();//可撤委托
                if ((drwt_cd != null) && (drwt_cd.size() > 0)) {
                    PbLog.d("根据行情判断可能成交==>持仓页订阅" + drwt_cd.size() + "条可撤委托的合约的行情..");
                    for (int j = 0; j < drwt_cd.size(); j++) {
                        JSONObject order = (JSONObject) drwt_cd.get(j);
                        String market = order.getAsString("54");
                        String contract = order.getAsString("63");
                        boolean containMarket = false;
                        StringBuffer hqCodeBuffer = new StringBuffer();
                        //转换成行情的市场合约
                        int hqMarketId = PbTradeData.GetHQMarketAndCodeFromTradeMarketAndCode(market, contract, hqCodeBuffer, null);
                        for (int index = 0; index < codeInfoList.size(); index++) {
                            if ((hqMarketId == codeInfoList.get(index).MarketID) && (hqCodeBuffer.toString().equalsIgnoreCase(codeInfoList.get(index).ContractID))) {
                                containMarket = true;
                                break;
                            }
                        }
                        if (containMarket == false) {
                            codeInfoList.add(new PbCodeInfo((short) hqMarketId, hqCodeBuffer.toString()));
                        }
                    }
                }
            }
        }

        // Each contract becomes a JSON string with "2" for the market id and "3" for the contract,
        // and the array's string goes under "1".
        PbJSONArray codeInfoListJson = new PbJSONArray();
        for (int j = 0; j < codeInfoList.size(); j++) {
            PbCodeInfo codeInfo = codeInfoList.get(j);
            PbJSONObject pbJSONObject = new PbJSONObject();
            pbJSONObject.put("2", PbSTD.IntToString(codeInfo.MarketID), false);
            pbJSONObject.put("3", codeInfo.ContractID, false);
            String jsonStr = pbJSONObject.getString();
            codeInfoListJson.add(jsonStr);
        }

        PbJSONObject jsonValue = new PbJSONObject();
        jsonValue.put("1", codeInfoListJson.getString(), true);
        String jsonParam = jsonValue.toJSONString();

        // Returns HQSubscribe's result as is, using the owner and receiver from
        // setOwnerAndReceiver.
        return hqService.HQSubscribe(owner, receiver, 0, jsonParam);
    }

}

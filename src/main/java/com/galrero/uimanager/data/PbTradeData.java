package com.galrero.uimanager.data;

import com.galrero.commutils.strbuf.PbSTD;
import com.galrero.hqunit.PbNameTable;
import com.galrero.hqunit.PbNameTableItem;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * 交易数据: the caches of one trade account (one cid), each {"1","2","data":[rows]}, filled by PbJYDataManager from
 * the trade module's replies and pushes.
 */
public class PbTradeData {

    // ---- 委托状态 (order status, field "156"): the one scheme the trade server uses ----
    /** 已报 (reported, waiting; cancellable) */
    public static final String WT_STATUS_REPORTED = "1";
    /** 部成 (part filled; cancellable) */
    public static final String WT_STATUS_PART_FILLED = "2";
    /** 已成 (filled) */
    public static final String WT_STATUS_FILLED = "3";
    /** 已撤 (cancelled) */
    public static final String WT_STATUS_CANCELLED = "4";
    // ---- 资金 (money row of 6012) ----
    /** 可用资金 */
    public static final String FIELD_MONEY_AVAILABLE = "93";
    /** 冻结资金 */
    public static final String FIELD_MONEY_FROZEN = "95";
    /** 占用保证金 */
    public static final String FIELD_MONEY_MARGIN = "96";
    /** 总资产 (可用 + 冻结 + 保证金) */
    public static final String FIELD_MONEY_TOTAL = "97";
    // ---- 成交 (deal row of 6013 / 56004) ----
    /** 成交编号 */
    public static final String FIELD_DEAL_NO = "66";
    /** 成交数量 */
    public static final String FIELD_DEAL_QTY = "113";
    /** 成交价格 */
    public static final String FIELD_DEAL_PRICE = "114";
    /** 成交金额 */
    public static final String FIELD_DEAL_AMOUNT = "115";
    /** 成交时间 */
    public static final String FIELD_DEAL_TIME = "116";

    public int cid = -1;
    /** true from a successful login until the account logs out */
    public boolean mTradeLoginFlag = false;
    /** 委托间隔 (ms) */
    public int m_wtIntervalTime = 200;

    private volatile JSONObject mDRWT = tableOf(new JSONArray());
    private volatile JSONObject mDRWTOriginal = mDRWT;
    private volatile JSONArray mDRWTCD = new JSONArray();
    private volatile JSONObject mDRCJ = mDRWT;
    private volatile JSONObject mHoldStock = mDRWT;
    private volatile JSONObject mMoney = mDRWT;

    public PbTradeData(int cid) {
        this.cid = cid;
    }

    /** 当日委托, newest first */
    public JSONObject GetDRWT() {
        return mDRWT;
    }

    /** 当日委托 in the server's order */
    public JSONObject GetDRWT_ORIGNAL_DATA() {
        return mDRWTOriginal;
    }

    /** 可撤委托 (reported or part filled) */
    public JSONArray GetDRWT_CD() {
        return mDRWTCD;
    }

    public JSONObject GetDRCJ() {
        return mDRCJ;
    }

    public JSONObject GetHoldStock() {
        return mHoldStock;
    }

    public JSONObject GetMoney() {
        return mMoney;
    }

    public static boolean isCancellableStatus(String status) {
        return WT_STATUS_REPORTED.equals(status) || WT_STATUS_PART_FILLED.equals(status);
    }

    public static boolean isFilledStatus(String status) {
        return WT_STATUS_FILLED.equals(status);
    }

    /**
     * 平仓冻结数量: the open quantity of the contract's cancellable close orders (not exercise orders) on the side that
     * closes the position (a right-holder one is closed by selling); interfaceIndex is the position's covered flag.
     */
    public int GetDJSL(String contract, String market, boolean isQuanLi, int interfaceIndex) {
        int total = 0;
        for (Object o : mDRWTCD) {
            JSONObject order = (JSONObject) o;
            if (sameContract(order, contract, market) && PbSTD.StringToValue(order.getAsString("117")) != 0
                    && PbSTD.StringToValue(order.getAsString("261")) != 1
                    && PbSTD.StringToValue(order.getAsString("112")) == (isQuanLi ? 1 : 0)
                    && (int) PbSTD.StringToValue(order.getAsString("125")) == interfaceIndex) {
                total += openQuantity(order);
            }
        }
        return total;
    }

    /** 行权冻结数量: the open quantity of the contract's cancellable exercise orders ("261" = 1) */
    public int GetXQ_DJSL(String contract, String market) {
        int total = 0;
        for (Object o : mDRWTCD) {
            JSONObject order = (JSONObject) o;
            if (sameContract(order, contract, market) && PbSTD.StringToValue(order.getAsString("261")) == 1) {
                total += openQuantity(order);
            }
        }
        return total;
    }

    private static int openQuantity(JSONObject order) {
        return Math.max(0, (int) PbSTD.StringToValue(order.getAsString("130")) - (int) PbSTD.StringToValue(order.getAsString("113")));
    }

    private static boolean sameContract(JSONObject row, String contract, String market) {
        return String.valueOf(row.getAsString("63")).equalsIgnoreCase(contract) && String.valueOf(row.getAsString("54")).equalsIgnoreCase(market);
    }

    // cache updates (PbJYDataManager, main thread); each cache is replaced whole, never changed in place

    void setDRWT(JSONObject jData) {
        publishOrders((JSONArray) jData.get("data"));
    }

    /** 56005 / 6020: each row replaces the order of the same number ("65") or is added */
    void mergeOrders(JSONArray changed) {
        publishOrders(merge((JSONArray) mDRWTOriginal.get("data"), changed, "65", true));
    }

    private void publishOrders(JSONArray rows) {
        JSONArray shown = new JSONArray();
        JSONArray cd = new JSONArray();
        for (Object o : rows) {
            shown.add(0, o);
            if (isCancellableStatus(((JSONObject) o).getAsString("156"))) {
                cd.add(o);
            }
        }
        mDRWTOriginal = tableOf(rows);
        mDRWTCD = cd;
        mDRWT = tableOf(shown);
    }

    void setDRCJ(JSONObject jData) {
        mDRCJ = tableOf((JSONArray) jData.get("data"));
    }

    /** 56004 / 6016: deals not yet known (by deal number) are added */
    void mergeDeals(JSONArray deals) {
        mDRCJ = tableOf(merge((JSONArray) mDRCJ.get("data"), deals, FIELD_DEAL_NO, false));
    }

    void setHoldStock(JSONObject jData) {
        mHoldStock = tableOf((JSONArray) jData.get("data"));
    }

    void setMoney(JSONObject jData) {
        mMoney = tableOf((JSONArray) jData.get("data"));
    }

    private static JSONArray merge(JSONArray old, JSONArray changed, String key, boolean replace) {
        JSONArray rows = new JSONArray();
        rows.addAll(old);
        for (Object o : changed) {
            String no = ((JSONObject) o).getAsString(key);
            int i = 0;
            while (i < rows.size() && !no.equals(((JSONObject) rows.get(i)).getAsString(key))) {
                i++;
            }
            if (i == rows.size()) {
                rows.add(o);
            } else if (replace) {
                rows.set(i, o);
            }
        }
        return rows;
    }

    private static JSONObject tableOf(JSONArray rows) {
        JSONObject obj = new JSONObject();
        obj.put("1", "0");
        obj.put("2", "");
        JSONArray copy = new JSONArray();
        copy.addAll(rows);
        obj.put("data", copy);
        return obj;
    }

    // ---------------- 交易 -> 行情 市场/代码转换 ----------------

    /**
     * Quote market id of a trade market code (the trade market code is the quote market's Code),
     * -1 when no quote market has that code.
     */
    public static int GetHQMarketFromTradeMarket(String tradeMarket, String tradeCode) {
        return PbHQDataManager.getInstance().getMarketIdByCode(tradeMarket);
    }

    /**
     * Converts a trade market and contract into the quote market id (returned, -1 when unknown),
     * the quote contract code (outCode: the same code) and the contract's name from the quote name
     * table (outName, may be null; left empty when the name table lacks the contract).
     */
    public static int GetHQMarketAndCodeFromTradeMarketAndCode(String tradeMarket, String tradeCode,
                                                               StringBuffer outCode, StringBuffer outName) {
        if (outCode != null) {
            outCode.setLength(0);
        }
        if (outName != null) {
            outName.setLength(0);
        }
        int market = GetHQMarketFromTradeMarket(tradeMarket, tradeCode);
        if (market < 0 || tradeCode == null || tradeCode.isEmpty()) {
            return -1;
        }
        if (outCode != null) {
            outCode.append(tradeCode);
        }
        if (outName != null) {
            PbNameTable table = PbHQDataManager.getInstance().getNameTable((short) market);
            if (table != null) {
                PbNameTableItem item = new PbNameTableItem();
                if (table.getItemData(item, market, tradeCode) && item.ContractName != null) {
                    outName.append(item.ContractName);
                }
            }
        }
        return market;
    }
}

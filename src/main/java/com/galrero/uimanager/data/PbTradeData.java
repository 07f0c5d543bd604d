package com.galrero.uimanager.data;

import com.galrero.commutils.strbuf.PbSTD;
import com.galrero.hqunit.PbNameTable;
import com.galrero.hqunit.PbNameTableItem;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * 交易数据: the caches of one logged-in trade account (one cid), filled by PbJYDataManager from the
 * trade module's replies and pushes. Every cache is a JSONObject {"1": result, "2": message,
 * "data": [rows]} and is replaced as a whole (never changed in place), so a page reading it on
 * another thread always sees one complete table.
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
    /** 委托间隔 (ms): the least time between two orders of this account */
    public int m_wtIntervalTime = 200;

    private volatile JSONObject mDRWT = emptyTable();
    private volatile JSONObject mDRWTOriginal = emptyTable();
    private volatile JSONArray mDRWTCD = new JSONArray();
    private volatile JSONObject mDRCJ = emptyTable();
    private volatile JSONObject mHoldStock = emptyTable();
    private volatile JSONObject mMoney = emptyTable();

    public PbTradeData(int cid) {
        this.cid = cid;
    }

    static JSONObject emptyTable() {
        JSONObject obj = new JSONObject();
        obj.put("1", "0");
        obj.put("2", "");
        obj.put("data", new JSONArray());
        return obj;
    }

    /** 当日委托 as shown: the newest order first. */
    public JSONObject GetDRWT() {
        return mDRWT;
    }

    /** 当日委托 in the order the server sent them. */
    public JSONObject GetDRWT_ORIGNAL_DATA() {
        return mDRWTOriginal;
    }

    /** 可撤委托: today's orders whose status is reported or part filled. */
    public JSONArray GetDRWT_CD() {
        return mDRWTCD;
    }

    /** 当日成交 */
    public JSONObject GetDRCJ() {
        return mDRCJ;
    }

    /** 持仓 */
    public JSONObject GetHoldStock() {
        return mHoldStock;
    }

    /** 资金 */
    public JSONObject GetMoney() {
        return mMoney;
    }

    public static boolean isCancellableStatus(String status) {
        return WT_STATUS_REPORTED.equals(status) || WT_STATUS_PART_FILLED.equals(status);
    }

    public static boolean isFilledStatus(String status) {
        return WT_STATUS_FILLED.equals(status);
    }

    /** 委托剩余数量: entrusted minus filled, never below 0. */
    static int openQuantity(JSONObject order) {
        int left = (int) PbSTD.StringToValue(order.getAsString("130")) - (int) PbSTD.StringToValue(order.getAsString("113"));
        return Math.max(left, 0);
    }

    /**
     * 平仓冻结数量: what the cancellable close orders of the contract still hold back from the
     * position. A right-holder (long) position is closed by selling, an obligation (short) one by
     * buying; interfaceIndex is the position's covered flag (field "125"), matched when the order
     * carries one.
     */
    public int GetDJSL(String contract, String market, boolean isQuanLi, int interfaceIndex) {
        int total = 0;
        JSONArray cd = mDRWTCD;
        String closingSide = isQuanLi ? "1" : "0";
        for (Object o : cd) {
            JSONObject order = (JSONObject) o;
            if (!sameContract(order, contract, market)) {
                continue;
            }
            if (PbSTD.StringToValue(order.getAsString("117")) == 0) {
                continue; // 开仓
            }
            if (isExerciseOrder(order)) {
                continue; // 行权委托 counts in GetXQ_DJSL
            }
            if (PbSTD.StringToValue(order.getAsString("112")) != PbSTD.StringToValue(closingSide)) {
                continue;
            }
            String covered = order.getAsString("125");
            if (covered != null && !covered.isEmpty() && (int) PbSTD.StringToValue(covered) != interfaceIndex) {
                continue;
            }
            total += openQuantity(order);
        }
        return total;
    }

    /** 行权冻结数量: the still open quantity of the contract's cancellable exercise orders. */
    public int GetXQ_DJSL(String contract, String market) {
        int total = 0;
        JSONArray cd = mDRWTCD;
        for (Object o : cd) {
            JSONObject order = (JSONObject) o;
            if (sameContract(order, contract, market) && isExerciseOrder(order)) {
                total += openQuantity(order);
            }
        }
        return total;
    }

    private static boolean isExerciseOrder(JSONObject order) {
        return PbSTD.StringToValue(order.getAsString("261")) == 1;
    }

    private static boolean sameContract(JSONObject row, String contract, String market) {
        String code = row.getAsString("63");
        String mkt = row.getAsString("54");
        return code != null && code.equalsIgnoreCase(contract) && (market == null || market.equalsIgnoreCase(mkt));
    }

    // ---------------- cache updates (PbJYDataManager, main thread) ----------------

    /** 6019 reply / full order table: replaces the order caches. */
    void setDRWT(JSONObject jData) {
        JSONArray rows = rowsOf(jData);
        publishOrders(rows, jData);
    }

    /** 56005 / 6020 pushes: each row replaces the order of the same number ("65") or is added. */
    void mergeOrders(JSONArray changed) {
        if (changed == null || changed.isEmpty()) {
            return;
        }
        JSONArray rows = new JSONArray();
        rows.addAll(rowsOf(mDRWTOriginal));
        for (Object o : changed) {
            JSONObject row = (JSONObject) o;
            String no = row.getAsString("65");
            boolean replaced = false;
            for (int i = 0; i < rows.size(); i++) {
                if (no != null && no.equals(((JSONObject) rows.get(i)).getAsString("65"))) {
                    rows.set(i, row);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                rows.add(row);
            }
        }
        publishOrders(rows, null);
    }

    private void publishOrders(JSONArray rows, JSONObject head) {
        JSONObject original = tableOf(rows, head);
        JSONArray shown = new JSONArray();
        for (int i = rows.size() - 1; i >= 0; i--) {
            shown.add(rows.get(i));
        }
        JSONArray cd = new JSONArray();
        for (Object o : rows) {
            if (isCancellableStatus(((JSONObject) o).getAsString("156"))) {
                cd.add(o);
            }
        }
        mDRWTOriginal = original;
        mDRWTCD = cd;
        mDRWT = tableOf(shown, head);
    }

    /** 6013 reply / push: replaces the deals. */
    void setDRCJ(JSONObject jData) {
        mDRCJ = tableOf(rowsOf(jData), jData);
    }

    /** 56004 / 6016 pushes: deals not yet known (by deal number "66") are added. */
    void mergeDeals(JSONArray deals) {
        if (deals == null || deals.isEmpty()) {
            return;
        }
        JSONArray rows = new JSONArray();
        rows.addAll(rowsOf(mDRCJ));
        for (Object o : deals) {
            JSONObject deal = (JSONObject) o;
            String no = deal.getAsString(FIELD_DEAL_NO);
            boolean known = false;
            for (Object r : rows) {
                if (no != null && no.equals(((JSONObject) r).getAsString(FIELD_DEAL_NO))) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                rows.add(deal);
            }
        }
        mDRCJ = tableOf(rows, null);
    }

    /** 6014 reply / push */
    void setHoldStock(JSONObject jData) {
        mHoldStock = tableOf(rowsOf(jData), jData);
    }

    /** 6012 reply / push */
    void setMoney(JSONObject jData) {
        mMoney = tableOf(rowsOf(jData), jData);
    }

    private static JSONArray rowsOf(JSONObject table) {
        Object data = table == null ? null : table.get("data");
        return data instanceof JSONArray ? (JSONArray) data : new JSONArray();
    }

    private static JSONObject tableOf(JSONArray rows, JSONObject head) {
        JSONObject obj = new JSONObject();
        obj.put("1", head != null && head.get("1") != null ? head.get("1") : "0");
        obj.put("2", head != null && head.get("2") != null ? head.get("2") : "");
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

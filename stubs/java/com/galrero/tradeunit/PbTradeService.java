// Stand-in for the maker's trade module (module 90002, "PbModuleTrade") together with the trade server behind it:
// accounts, money, positions, today's orders and deals from stubs/resources/trade_accounts.json; no real server is contacted.
package com.galrero.tradeunit;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galrero.commutils.fileutils.PbLog;
import com.galrero.uimanager.data.PbHQDataManager;
import com.galrero.uimanager.data.PbStockRecord;
import com.galrero.uimanager.data.PbTradeData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * The trade module as the app sees it. Requests return at once (a request number, or a cid for a
 * login); the answers come later as android.os.Message objects on the handler given to
 * setMessageHandler (the app's main looper): what 1000 reply, 1002 push, 1003 timeout, 1004 status;
 * data: int "moduleId" 90002, "functionNO", "requestNO", "reservId" (= cid), "owner", "recver",
 * "status" (1004), long "errorCode" (0, negative on failure), Serializable "jData"
 * {"1": result code, "2": message, "data": [rows]}.
 *
 * Server rules: a placed order (6021) is reported, and it fills at once, in full, at the latest
 * quote when its price crosses that quote (buy at or above it, sell at or below it; a market price
 * order always): 56005 (the order), 56004 (the deal), 6014 (positions) and 6012 (money) are
 * pushed. Pending orders are matched again against the latest quotes before every request of the
 * account. 6022 cancels a reported or part-filled order.
 *
 * Test hooks: dropConnection(), restoreConnection(), invalidateCid(cid), setTimeoutDelayMillis(ms),
 * reset().
 */
public class PbTradeService {
    private static final String TAG = "PbTradeService";
    private static final String DATA_FILE = "trade_accounts.json";
    private static final String QUOTE_FILE = "hq_data.json";

    public static final int MODULE_ID = 90002;
    /** cid 无效 */
    public static final int ERR_INVALID_CID = -38;
    /** 交易服务器不可达 / 连接已断开 */
    public static final int ERR_DISCONNECTED = -1;
    public static final int ERR_NO_ACCOUNT = -2;
    public static final int ERR_WRONG_PASSWORD = -3;
    /** 委托 / 撤单 被拒绝 */
    public static final int ERR_REJECTED = -10;

    private static PbTradeService mInstance;

    private Handler mMsgHandler;
    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Map<String, JSONObject> mContracts = new HashMap<>();
    private final Map<Integer, Session> mSessions = new LinkedHashMap<>();
    private int mNextCid = 1;
    private int mNextRequestNO = 1;
    private int mNextOrderNO = 1;
    private int mNextDealNO = 1;
    private boolean mServerUp = true;
    private long mTimeoutDelayMillis = 0;

    /** server side state of one account */
    private static class Account {
        String loginType;
        String account;
        String password;
        String userName;
        String increQueryFlag;
        String wtInterval;
        String gdzh;
        String xwh;
        BigDecimal available;
        BigDecimal frozen;
        BigDecimal margin;
        final List<JSONObject> positions = new ArrayList<>();
        final List<JSONObject> orders = new ArrayList<>();
        final List<JSONObject> deals = new ArrayList<>();
        /** order number -> money / margin it holds frozen */
        final Map<String, BigDecimal> orderFrozen = new HashMap<>();
        /** order number -> {owner, recver} of the request that placed it */
        final Map<String, int[]> orderOwner = new HashMap<>();
    }

    /** one logged-in (or logging-in) cid */
    private static class Session {
        int cid;
        Account account;
        String nodeName;
        String ip;
        String port;
        boolean loggedIn;
        boolean connected = true;
        boolean valid = true;
        /** order number -> status last sent to this cid */
        final Map<String, String> sentOrderStatus = new HashMap<>();
        /** deal numbers sent to this cid */
        final Map<String, Boolean> sentDeals = new HashMap<>();
    }

    private PbTradeService() {
        loadData();
    }

    public static synchronized PbTradeService getInstance() {
        if (mInstance == null) {
            mInstance = new PbTradeService();
        }
        return mInstance;
    }

    /** The app's handler (main looper) that every module message goes to. */
    public synchronized void setMessageHandler(Handler handler) {
        mMsgHandler = handler;
    }

    // =====================================================================================
    // test hooks
    // =====================================================================================

    /** The server becomes unreachable: every logged-in cid gets a 1004 with status -1; requests then time out (1003). */
    public synchronized void dropConnection() {
        mServerUp = false;
        for (Session s : mSessions.values()) {
            if (s.loggedIn && s.connected) {
                s.connected = false;
                sendStatus(s.cid, -1, "交易连接断开");
            }
        }
    }

    /** The server is reachable again; each cid stays down until it reconnects (reconnectConnect). */
    public synchronized void restoreConnection() {
        mServerUp = true;
    }

    public synchronized boolean isServerUp() {
        return mServerUp;
    }

    /** The server no longer knows the cid: its connection drops (1004 status -38), reconnecting answers -38. */
    public synchronized void invalidateCid(int cid) {
        Session s = mSessions.get(cid);
        if (s == null) {
            return;
        }
        s.valid = false;
        if (s.loggedIn && s.connected) {
            s.connected = false;
            sendStatus(cid, ERR_INVALID_CID, "cid失效");
        }
    }

    /** Delay of the 1003 timeout a request gets while its connection is down (default 0). */
    public synchronized void setTimeoutDelayMillis(long ms) {
        mTimeoutDelayMillis = Math.max(0, ms);
    }

    /** Back to the data file: no sessions, server up, timeout delay 0. */
    public synchronized void reset() {
        mSessions.clear();
        mServerUp = true;
        mTimeoutDelayMillis = 0;
        loadData();
    }

    // =====================================================================================
    // module API
    // =====================================================================================

    /**
     * Logs in through the given trade server node. Returns the new cid at once; the outcome comes
     * as a 1000 reply of 6011 ("1" result code, "2" message; errorCode < 0 on failure).
     */
    public synchronized int WTLogin(String loginType, String account, String password, String nodeName,
                                    String ip, String port, int owner, int recver) {
        Session s = new Session();
        s.cid = mNextCid++;
        s.nodeName = nodeName;
        s.ip = ip == null ? "" : ip;
        s.port = port == null ? "" : port;
        mSessions.put(s.cid, s);
        int requestNO = mNextRequestNO++;
        Account acc = mAccounts.get(key(loginType, account));
        long err;
        String text;
        if (!mServerUp) {
            err = ERR_DISCONNECTED;
            text = "连接交易服务器失败";
        } else if (acc == null) {
            err = ERR_NO_ACCOUNT;
            text = "账号不存在";
        } else if (password == null || !password.equals(acc.password)) {
            err = ERR_WRONG_PASSWORD;
            text = "密码错误";
        } else {
            err = 0;
            text = "登录成功";
        }
        JSONObject jData = result(err, text);
        if (err < 0) {
            mSessions.remove(s.cid);
        } else {
            s.account = acc;
            s.loggedIn = true;
            // the new cid starts from the account's state at login: only later changes are news to it
            for (JSONObject o : acc.orders) {
                s.sentOrderStatus.put(o.getAsString("65"), o.getAsString("156"));
            }
            for (JSONObject d : acc.deals) {
                s.sentDeals.put(d.getAsString(PbTradeData.FIELD_DEAL_NO), Boolean.TRUE);
            }
            JSONObject info = new JSONObject();
            info.put("Account", acc.account);
            info.put("UserName", acc.userName);
            info.put("IncreQueryFlag", acc.increQueryFlag);
            info.put("WTInterval", acc.wtInterval);
            info.put("52", acc.gdzh);
            info.put("161", acc.xwh);
            ((JSONArray) jData.get("data")).add(info);
        }
        send(1000, 6011, requestNO, s.cid, owner, recver, err, jData, 0);
        return s.cid;
    }

    public synchronized int WTLogout(int cid) {
        return mSessions.remove(cid) == null ? ERR_INVALID_CID : 0;
    }

    /** {"Count":n,"Accinfo":[{"CID","ServiceIP","Port"}]} of the logged-in cids. */
    public synchronized String WTGetLoginList() {
        JSONArray list = new JSONArray();
        for (Session s : mSessions.values()) {
            if (!s.loggedIn) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("CID", s.cid);
            item.put("ServiceIP", s.ip);
            item.put("Port", s.port);
            list.add(item);
        }
        JSONObject obj = new JSONObject();
        obj.put("Count", list.size());
        obj.put("Accinfo", list);
        return obj.toJSONString();
    }

    /**
     * One request (6012 money, 6013 deals, 6014 positions, 6019 orders, 6021 order, 6022 cancel, any
     * other list query answers an empty list) with its parameters as a JSON object text.
     *
     * @return the request number, or -38 for an unknown cid
     */
    public synchronized int WTRequest(int cid, int functionNO, int owner, int recver, String param) {
        Session s = mSessions.get(cid);
        if (s == null || !s.loggedIn) {
            return ERR_INVALID_CID;
        }
        int requestNO = mNextRequestNO++;
        if (!isUp(s)) {
            sendTimeout(s, functionNO, requestNO, owner, recver);
            return requestNO;
        }
        JSONObject p = parse(param);
        matchPendingOrders(s.account);
        switch (functionNO) {
            case 6012:
                sendToSession(s, 1000, 6012, requestNO, owner, recver, 0, moneyTable(s.account));
                break;
            case 6013:
                sendToSession(s, 1000, 6013, requestNO, owner, recver, 0, dealsTable(s, s.account.deals));
                break;
            case 6014:
                sendToSession(s, 1000, 6014, requestNO, owner, recver, 0, positionsTable(s.account, p));
                break;
            case 6019:
                sendToSession(s, 1000, 6019, requestNO, owner, recver, 0, ordersTable(s, s.account.orders));
                break;
            case 6021:
                placeOrder(s, requestNO, owner, recver, p);
                break;
            case 6022:
                cancelOrder(s, requestNO, owner, recver, p);
                break;
            default:
                sendToSession(s, 1000, functionNO, requestNO, owner, recver, 0, result(0, ""));
                break;
        }
        return requestNO;
    }

    /**
     * 同步刷新: pushes money (6012), positions (6014) and deals (6013), answers 6019 (today's
     * orders) with the returned request number, then pushes 6020 (orders changed since they were
     * last sent to this cid) and 6016 (deals not yet sent).
     */
    public synchronized int WTSynFlash(int cid, int owner, int recver) {
        Session s = mSessions.get(cid);
        if (s == null || !s.loggedIn) {
            return ERR_INVALID_CID;
        }
        int requestNO = mNextRequestNO++;
        if (!isUp(s)) {
            sendTimeout(s, 6019, requestNO, owner, recver);
            return requestNO;
        }
        matchPendingOrders(s.account);
        JSONArray changedOrders = unsentOrders(s);
        JSONArray newDeals = unsentDeals(s);
        sendToSession(s, 1002, 6012, 0, owner, recver, 0, moneyTable(s.account));
        sendToSession(s, 1002, 6014, 0, owner, recver, 0, positionsTable(s.account, null));
        sendToSession(s, 1002, 6013, 0, owner, recver, 0, dealsTable(s, s.account.deals));
        sendToSession(s, 1000, 6019, requestNO, owner, recver, 0, ordersTable(s, s.account.orders));
        sendToSession(s, 1002, 6020, 0, owner, recver, 0, table(changedOrders));
        sendToSession(s, 1002, 6016, 0, owner, recver, 0, table(newDeals));
        return requestNO;
    }

    /** 增量查询: 6020 pushes the orders changed since last sent, 6016 the deals not yet sent. */
    public synchronized int WTIncreaseQuery(int cid, int functionNO) {
        Session s = mSessions.get(cid);
        if (s == null || !s.loggedIn) {
            return ERR_INVALID_CID;
        }
        if (functionNO != 6020 && functionNO != 6016) {
            return -1;
        }
        int requestNO = mNextRequestNO++;
        if (!isUp(s)) {
            sendTimeout(s, functionNO, requestNO, 0, 0);
            return requestNO;
        }
        matchPendingOrders(s.account);
        JSONArray rows = functionNO == 6020 ? unsentOrders(s) : unsentDeals(s);
        JSONObject jData = table(rows);
        if (functionNO == 6020) {
            markOrdersSent(s, rows);
        } else {
            markDealsSent(s, rows);
        }
        send(1002, functionNO, requestNO, s.cid, 0, 0, 0, jData, 0);
        return requestNO;
    }

    /**
     * Reconnects the cid. Returns at once: -38 for an invalid cid, -1 while the server cannot be
     * reached (response then holds {"1","2"} text), else 0, and the outcome comes as a 1000 reply of
     * 6011 whose "1" is the step code (0 connected).
     */
    public synchronized int WTReconnect(int owner, int recver, int cid, byte[] response) {
        Session s = mSessions.get(cid);
        if (s == null || !s.loggedIn || !s.valid) {
            fillResponse(response, ERR_INVALID_CID, "cid失效,请重新登录");
            return ERR_INVALID_CID;
        }
        if (!mServerUp) {
            fillResponse(response, ERR_DISCONNECTED, "交易服务器连接失败");
            return ERR_DISCONNECTED;
        }
        s.connected = true;
        fillResponse(response, 0, "");
        send(1000, 6011, mNextRequestNO++, cid, owner, recver, 0, result(0, "重连成功"), 0);
        return 0;
    }

    /** requestId while the cid's connection is fine, -38 for an invalid cid, -1 while it is down. */
    public synchronized int WTCheckTradeAccountActive(int requestId, int cid) {
        Session s = mSessions.get(cid);
        if (s == null || !s.loggedIn || !s.valid) {
            return ERR_INVALID_CID;
        }
        if (!isUp(s)) {
            return ERR_DISCONNECTED;
        }
        return requestId;
    }

    // =====================================================================================
    // orders
    // =====================================================================================

    private void placeOrder(Session s, int requestNO, int owner, int recver, JSONObject p) {
        Account acc = s.account;
        String market = str(p, "54");
        String code = str(p, "63");
        String side = str(p, "112");
        String openClose = str(p, "117");
        String covered = "1".equals(str(p, "125")) ? "1" : "0";
        String sjType = str(p, "127");
        boolean marketPrice = !sjType.isEmpty() && !"0".equals(sjType);
        JSONObject contract = mContracts.get(key(market, code));
        int qty = toInt(str(p, "130"));
        BigDecimal price = toDecimal(str(p, "129"));
        if (marketPrice) {
            BigDecimal latest = latestPrice(market, code);
            price = latest == null ? BigDecimal.ZERO : latest;
        }
        String error = null;
        if (contract == null) {
            error = "合约代码不存在";
        } else if (!"0".equals(side) && !"1".equals(side)) {
            error = "买卖方向错误";
        } else if (!"0".equals(openClose) && !"1".equals(openClose)) {
            error = "开平标志错误";
        } else if (qty <= 0) {
            error = "委托数量错误";
        } else if (price.signum() <= 0) {
            error = marketPrice ? "无最新价,市价委托失败" : "委托价格错误";
        }
        BigDecimal freeze = BigDecimal.ZERO;
        if (error == null) {
            BigDecimal multiplier = decimal(contract, "Multiplier");
            BigDecimal fee = decimal(contract, "Fee").multiply(BigDecimal.valueOf(qty));
            if ("0".equals(openClose)) {
                freeze = "0".equals(side)
                        ? price.multiply(multiplier).multiply(BigDecimal.valueOf(qty)).add(fee)
                        : decimal(contract, "Margin").multiply(BigDecimal.valueOf(qty)).add(fee);
            } else {
                // 卖平 closes a right-holder position, 买平 an obligation one
                String positionSide = "1".equals(side) ? "0" : "1";
                if (closableQuantity(acc, market, code, positionSide, covered) < qty) {
                    error = "可平仓数量不足";
                }
                freeze = "0".equals(side)
                        ? price.multiply(multiplier).multiply(BigDecimal.valueOf(qty)).add(fee)
                        : BigDecimal.ZERO;
            }
            if (error == null && freeze.compareTo(acc.available) > 0) {
                error = "可用资金不足";
            }
        }
        if (error != null) {
            sendToSession(s, 1000, 6021, requestNO, owner, recver, ERR_REJECTED, result(ERR_REJECTED, error));
            return;
        }
        JSONObject order = new JSONObject();
        String no = String.valueOf(mNextOrderNO++);
        order.put("65", no);
        order.put("54", market);
        order.put("63", code);
        order.put("112", side);
        order.put("117", openClose);
        order.put("125", covered);
        order.put("130", String.valueOf(qty));
        order.put("113", "0");
        order.put("129", formatPrice(price));
        order.put("127", marketPrice ? sjType : "0");
        order.put("160", now());
        setStatus(order, PbTradeData.WT_STATUS_REPORTED);
        fillOrderFields(acc, order);
        acc.orders.add(order);
        acc.orderFrozen.put(no, freeze);
        acc.orderOwner.put(no, new int[]{owner, recver});
        acc.available = acc.available.subtract(freeze);
        acc.frozen = acc.frozen.add(freeze);

        JSONObject reply = result(0, "委托已报");
        ((JSONArray) reply.get("data")).add(copy(order));
        sendToSession(s, 1000, 6021, requestNO, owner, recver, 0, reply);
        pushOrder(acc, order);
        pushMoney(acc, owner, recver);
        matchPendingOrders(acc);
    }

    private void cancelOrder(Session s, int requestNO, int owner, int recver, JSONObject p) {
        Account acc = s.account;
        String no = str(p, "65");
        JSONObject order = null;
        for (JSONObject o : acc.orders) {
            if (no.equals(o.getAsString("65"))) {
                order = o;
                break;
            }
        }
        if (order == null) {
            sendToSession(s, 1000, 6022, requestNO, owner, recver, ERR_REJECTED, result(ERR_REJECTED, "委托不存在"));
            return;
        }
        if (!PbTradeData.isCancellableStatus(order.getAsString("156"))) {
            sendToSession(s, 1000, 6022, requestNO, owner, recver, ERR_REJECTED,
                    result(ERR_REJECTED, "该委托状态为" + order.getAsString("157") + ",不可撤单"));
            return;
        }
        boolean partFilled = toInt(order.getAsString("113")) > 0;
        setStatus(order, partFilled ? PbTradeData.WT_STATUS_PART_CANCELLED : PbTradeData.WT_STATUS_CANCELLED);
        releaseFrozen(acc, no);
        JSONObject reply = result(0, "撤单成功");
        JSONObject row = new JSONObject();
        row.put("65", no);
        ((JSONArray) reply.get("data")).add(row);
        sendToSession(s, 1000, 6022, requestNO, owner, recver, 0, reply);
        pushOrder(acc, order);
        pushMoney(acc, owner, recver);
    }

    /** Fills every pending order of the account whose price crosses the latest quote. */
    private void matchPendingOrders(Account acc) {
        for (JSONObject order : new ArrayList<>(acc.orders)) {
            if (!PbTradeData.isCancellableStatus(order.getAsString("156"))) {
                continue;
            }
            String market = order.getAsString("54");
            String code = order.getAsString("63");
            BigDecimal latest = latestPrice(market, code);
            if (latest == null || latest.signum() <= 0) {
                continue;
            }
            BigDecimal price = toDecimal(order.getAsString("129"));
            boolean marketPrice = !"0".equals(order.getAsString("127"));
            boolean buy = "0".equals(order.getAsString("112"));
            boolean crosses = marketPrice || (buy ? price.compareTo(latest) >= 0 : price.compareTo(latest) <= 0);
            if (crosses) {
                fill(acc, order, latest);
            }
        }
    }

    private void fill(Account acc, JSONObject order, BigDecimal dealPrice) {
        String no = order.getAsString("65");
        JSONObject contract = mContracts.get(key(order.getAsString("54"), order.getAsString("63")));
        BigDecimal multiplier = decimal(contract, "Multiplier");
        int qty = toInt(order.getAsString("130")) - toInt(order.getAsString("113"));
        BigDecimal bdQty = BigDecimal.valueOf(qty);
        BigDecimal amount = dealPrice.multiply(multiplier).multiply(bdQty);
        BigDecimal fee = decimal(contract, "Fee").multiply(bdQty);
        String side = order.getAsString("112");
        boolean open = "0".equals(order.getAsString("117"));
        String covered = order.getAsString("125");

        releaseFrozen(acc, no);
        if (open) {
            // 买开: pay the premium; 卖开: receive it and hold the margin
            if ("0".equals(side)) {
                acc.available = acc.available.subtract(amount).subtract(fee);
            } else {
                BigDecimal margin = decimal(contract, "Margin").multiply(bdQty);
                acc.available = acc.available.add(amount).subtract(fee).subtract(margin);
                acc.margin = acc.margin.add(margin);
            }
            addPosition(acc, order, side, covered, qty, dealPrice);
        } else {
            String positionSide = "1".equals(side) ? "0" : "1";
            if ("1".equals(side)) {
                acc.available = acc.available.add(amount).subtract(fee);
            } else {
                BigDecimal margin = decimal(contract, "Margin").multiply(bdQty).min(acc.margin);
                acc.available = acc.available.subtract(amount).subtract(fee).add(margin);
                acc.margin = acc.margin.subtract(margin);
            }
            reducePosition(acc, order, positionSide, covered, qty);
        }

        order.put("113", order.getAsString("130"));
        order.put("114", formatPrice(dealPrice));
        setStatus(order, PbTradeData.WT_STATUS_FILLED);

        JSONObject deal = new JSONObject();
        deal.put(PbTradeData.FIELD_DEAL_NO, String.valueOf(mNextDealNO++));
        deal.put("65", no);
        for (String f : new String[]{"54", "63", "64", "112", "117", "125", "52", "121", "122"}) {
            deal.put(f, order.getAsString(f));
        }
        deal.put(PbTradeData.FIELD_DEAL_QTY, String.valueOf(qty));
        deal.put(PbTradeData.FIELD_DEAL_PRICE, formatPrice(dealPrice));
        deal.put(PbTradeData.FIELD_DEAL_AMOUNT, formatMoney(amount));
        deal.put(PbTradeData.FIELD_DEAL_TIME, now());
        acc.deals.add(deal);

        int[] owner = acc.orderOwner.get(no);
        int o = owner == null ? 0 : owner[0];
        int r = owner == null ? 0 : owner[1];
        pushOrder(acc, order);
        for (Session s : sessionsOf(acc)) {
            JSONObject jData = result(0, "");
            // "223": status of the order after this deal
            jData.put("223", order.getAsString("156"));
            JSONArray rows = new JSONArray();
            rows.add(dealRow(deal));
            jData.put("data", rows);
            s.sentDeals.put(deal.getAsString(PbTradeData.FIELD_DEAL_NO), Boolean.TRUE);
            send(1002, 56004, 0, s.cid, o, r, 0, jData, 0);
            send(1002, 6014, 0, s.cid, o, r, 0, positionsTable(acc, null), 0);
        }
        pushMoney(acc, o, r);
    }

    private void addPosition(Account acc, JSONObject order, String side, String covered, int qty, BigDecimal price) {
        JSONObject pos = findPosition(acc, order.getAsString("54"), order.getAsString("63"), side, covered);
        if (pos == null) {
            pos = new JSONObject();
            pos.put("54", order.getAsString("54"));
            pos.put("63", order.getAsString("63"));
            pos.put("112", side);
            pos.put("125", covered);
            pos.put("135", "0");
            pos.put("136", "0");
            acc.positions.add(pos);
        }
        int oldQty = toInt(pos.getAsString("135"));
        BigDecimal cost = toDecimal(pos.getAsString("136")).multiply(BigDecimal.valueOf(oldQty))
                .add(price.multiply(BigDecimal.valueOf(qty)))
                .divide(BigDecimal.valueOf(oldQty + qty), 4, RoundingMode.HALF_UP);
        pos.put("135", String.valueOf(oldQty + qty));
        pos.put("136", formatPrice(cost));
    }

    private void reducePosition(Account acc, JSONObject order, String side, String covered, int qty) {
        JSONObject pos = findPosition(acc, order.getAsString("54"), order.getAsString("63"), side, covered);
        if (pos == null) {
            return;
        }
        int left = toInt(pos.getAsString("135")) - qty;
        if (left <= 0) {
            acc.positions.remove(pos);
        } else {
            pos.put("135", String.valueOf(left));
        }
    }

    private static JSONObject findPosition(Account acc, String market, String code, String side, String covered) {
        for (JSONObject pos : acc.positions) {
            if (market.equals(pos.getAsString("54")) && code.equals(pos.getAsString("63"))
                    && side.equals(pos.getAsString("112")) && covered.equals(pos.getAsString("125"))) {
                return pos;
            }
        }
        return null;
    }

    /** Position quantity less what pending close orders already hold. */
    private static int closableQuantity(Account acc, String market, String code, String positionSide, String covered) {
        JSONObject pos = findPosition(acc, market, code, positionSide, covered);
        if (pos == null) {
            return 0;
        }
        int held = 0;
        String closingSide = "0".equals(positionSide) ? "1" : "0";
        for (JSONObject o : acc.orders) {
            if (PbTradeData.isCancellableStatus(o.getAsString("156")) && "1".equals(o.getAsString("117"))
                    && market.equals(o.getAsString("54")) && code.equals(o.getAsString("63"))
                    && closingSide.equals(o.getAsString("112")) && covered.equals(o.getAsString("125"))) {
                held += toInt(o.getAsString("130")) - toInt(o.getAsString("113"));
            }
        }
        return toInt(pos.getAsString("135")) - held;
    }

    private static void releaseFrozen(Account acc, String no) {
        BigDecimal f = acc.orderFrozen.remove(no);
        if (f != null) {
            acc.available = acc.available.add(f);
            acc.frozen = acc.frozen.subtract(f);
        }
    }

    private static void setStatus(JSONObject order, String status) {
        order.put("156", status);
        order.put("157", statusName(status));
    }

    private static String statusName(String status) {
        switch (status) {
            case PbTradeData.WT_STATUS_UNREPORTED:
                return "未报";
            case PbTradeData.WT_STATUS_REPORTED:
                return "已报";
            case PbTradeData.WT_STATUS_PART_FILLED:
                return "部成";
            case PbTradeData.WT_STATUS_FILLED:
                return "已成";
            case PbTradeData.WT_STATUS_CANCELLED:
                return "已撤";
            case PbTradeData.WT_STATUS_PART_CANCELLED:
                return "部撤";
            case PbTradeData.WT_STATUS_REJECTED:
                return "废单";
            default:
                return "";
        }
    }

    /** The fields an order row carries besides what the request gave. */
    private void fillOrderFields(Account acc, JSONObject order) {
        JSONObject contract = mContracts.get(key(order.getAsString("54"), order.getAsString("63")));
        order.put("64", contract == null ? "" : str(contract, "64"));
        order.put("121", contract == null ? "" : str(contract, "121"));
        order.put("122", contract == null ? "" : str(contract, "122"));
        order.put("52", acc.gdzh);
        order.put("161", acc.xwh);
        if (order.get("162") == null) {
            order.put("162", acc.xwh);
        }
        if (order.get("44") == null) {
            order.put("44", "");
        }
        if (order.get("40") == null) {
            order.put("40", "0");
        }
        if (order.get("127") == null) {
            order.put("127", "0");
        }
        if (order.get("261") == null) {
            order.put("261", "0");
        }
        if (order.get("113") == null) {
            order.put("113", "0");
        }
        String status = order.getAsString("156");
        setStatus(order, status == null ? PbTradeData.WT_STATUS_REPORTED : status);
    }

    // =====================================================================================
    // tables
    // =====================================================================================

    private JSONObject moneyTable(Account acc) {
        JSONObject row = new JSONObject();
        BigDecimal balance = acc.available.add(acc.frozen);
        row.put(PbTradeData.FIELD_MONEY_AVAILABLE, formatMoney(acc.available));
        row.put(PbTradeData.FIELD_MONEY_WITHDRAWABLE, formatMoney(acc.available));
        row.put(PbTradeData.FIELD_MONEY_FROZEN, formatMoney(acc.frozen));
        row.put(PbTradeData.FIELD_MONEY_MARGIN, formatMoney(acc.margin));
        row.put(PbTradeData.FIELD_MONEY_BALANCE, formatMoney(balance));
        row.put(PbTradeData.FIELD_MONEY_TOTAL, formatMoney(balance.add(acc.margin)));
        JSONArray rows = new JSONArray();
        rows.add(row);
        return table(rows);
    }

    /** Positions (optionally of one market / contract); "137" is left for the client to compute. */
    private JSONObject positionsTable(Account acc, JSONObject filter) {
        String market = filter == null ? "" : str(filter, "54");
        String code = filter == null ? "" : str(filter, "63");
        JSONArray rows = new JSONArray();
        for (JSONObject pos : acc.positions) {
            if (!market.isEmpty() && !market.equals(pos.getAsString("54"))) {
                continue;
            }
            if (!code.isEmpty() && !code.equals(pos.getAsString("63"))) {
                continue;
            }
            JSONObject row = copy(pos);
            JSONObject contract = mContracts.get(key(pos.getAsString("54"), pos.getAsString("63")));
            row.put("64", contract == null ? "" : str(contract, "64"));
            row.put("121", contract == null ? "" : str(contract, "121"));
            row.put("122", contract == null ? "" : str(contract, "122"));
            row.put("52", acc.gdzh);
            row.put("137", PbTradeData.VALUE_NOT_SUPPORTED);
            row.put("152", "");
            rows.add(row);
        }
        return table(rows);
    }

    private JSONObject ordersTable(Session s, List<JSONObject> orders) {
        JSONArray rows = new JSONArray();
        for (JSONObject o : orders) {
            rows.add(copy(o));
        }
        markOrdersSent(s, rows);
        return table(rows);
    }

    private JSONObject dealsTable(Session s, List<JSONObject> deals) {
        JSONArray rows = new JSONArray();
        for (JSONObject d : deals) {
            rows.add(dealRow(d));
        }
        markDealsSent(s, rows);
        return table(rows);
    }

    private static JSONObject dealRow(JSONObject deal) {
        return copy(deal);
    }

    private JSONArray unsentOrders(Session s) {
        JSONArray rows = new JSONArray();
        for (JSONObject o : s.account.orders) {
            String sent = s.sentOrderStatus.get(o.getAsString("65"));
            if (sent == null || !sent.equals(o.getAsString("156"))) {
                rows.add(copy(o));
            }
        }
        return rows;
    }

    private JSONArray unsentDeals(Session s) {
        JSONArray rows = new JSONArray();
        for (JSONObject d : s.account.deals) {
            if (!s.sentDeals.containsKey(d.getAsString(PbTradeData.FIELD_DEAL_NO))) {
                rows.add(dealRow(d));
            }
        }
        return rows;
    }

    private static void markOrdersSent(Session s, JSONArray rows) {
        for (Object o : rows) {
            JSONObject row = (JSONObject) o;
            s.sentOrderStatus.put(row.getAsString("65"), row.getAsString("156"));
        }
    }

    private static void markDealsSent(Session s, JSONArray rows) {
        for (Object o : rows) {
            s.sentDeals.put(((JSONObject) o).getAsString(PbTradeData.FIELD_DEAL_NO), Boolean.TRUE);
        }
    }

    // =====================================================================================
    // messages
    // =====================================================================================

    private List<Session> sessionsOf(Account acc) {
        List<Session> list = new ArrayList<>();
        for (Session s : mSessions.values()) {
            if (s.account == acc && s.loggedIn && isUp(s)) {
                list.add(s);
            }
        }
        return list;
    }

    /** 56005 of one order to every connected cid of the account. */
    private void pushOrder(Account acc, JSONObject order) {
        int[] owner = acc.orderOwner.get(order.getAsString("65"));
        for (Session s : sessionsOf(acc)) {
            JSONArray rows = new JSONArray();
            rows.add(copy(order));
            s.sentOrderStatus.put(order.getAsString("65"), order.getAsString("156"));
            send(1002, 56005, 0, s.cid, owner == null ? 0 : owner[0], owner == null ? 0 : owner[1], 0, table(rows), 0);
        }
    }

    private void pushMoney(Account acc, int owner, int recver) {
        for (Session s : sessionsOf(acc)) {
            send(1002, 6012, 0, s.cid, owner, recver, 0, moneyTable(acc), 0);
        }
    }

    private boolean isUp(Session s) {
        return mServerUp && s.connected && s.valid;
    }

    private void sendToSession(Session s, int what, int functionNO, int requestNO, int owner, int recver,
                               long errorCode, JSONObject jData) {
        send(what, functionNO, requestNO, s.cid, owner, recver, errorCode, jData, 0);
    }

    private void sendTimeout(Session s, int functionNO, int requestNO, int owner, int recver) {
        send(1003, functionNO, requestNO, s.cid, owner, recver, ERR_DISCONNECTED,
                result(ERR_DISCONNECTED, "交易请求超时,请稍后查看委托"), mTimeoutDelayMillis);
    }

    private void sendStatus(int cid, int status, String text) {
        Handler h = mMsgHandler;
        if (h == null) {
            return;
        }
        Message msg = h.obtainMessage(1004);
        Bundle b = new Bundle();
        b.putInt("moduleId", MODULE_ID);
        b.putInt("reservId", cid);
        b.putInt("status", status);
        b.putLong("errorCode", status);
        b.putSerializable("jData", result(status, text));
        msg.setData(b);
        h.sendMessage(msg);
    }

    private void send(int what, int functionNO, int requestNO, int cid, int owner, int recver, long errorCode,
                      JSONObject jData, long delayMillis) {
        Handler h = mMsgHandler;
        if (h == null) {
            PbLog.d(TAG, "no message handler, dropped " + what + "/" + functionNO);
            return;
        }
        Message msg = h.obtainMessage(what);
        Bundle b = new Bundle();
        b.putInt("moduleId", MODULE_ID);
        b.putInt("functionNO", functionNO);
        b.putInt("requestNO", requestNO);
        b.putInt("reservId", cid);
        b.putInt("owner", owner);
        b.putInt("recver", recver);
        b.putLong("errorCode", errorCode);
        b.putSerializable("jData", jData);
        msg.setData(b);
        if (delayMillis > 0) {
            h.sendMessageDelayed(msg, delayMillis);
        } else {
            h.sendMessage(msg);
        }
    }

    private static JSONObject result(long code, String text) {
        JSONObject obj = new JSONObject();
        obj.put("1", String.valueOf(code));
        obj.put("2", text == null ? "" : text);
        obj.put("data", new JSONArray());
        return obj;
    }

    private static JSONObject table(JSONArray rows) {
        JSONObject obj = result(0, "");
        obj.put("data", rows);
        return obj;
    }

    private static void fillResponse(byte[] response, long code, String text) {
        if (response == null) {
            return;
        }
        java.util.Arrays.fill(response, (byte) 0);
        if (code >= 0) {
            return;
        }
        byte[] bytes = result(code, text).toJSONString().getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, response, 0, Math.min(bytes.length, response.length - 1));
    }

    // =====================================================================================
    // quotes: the latest price of a contract, as the quote side last delivered it (the app's quote
    // caches, filled by the quote module), else as the quote server's data file gives it
    // =====================================================================================

    private final Map<String, BigDecimal> mQuotePrices = new HashMap<>();

    /** Latest price of the contract (trade market code = the quote market's Code), null when none. */
    private BigDecimal latestPrice(String tradeMarket, String code) {
        int market = PbHQDataManager.getInstance().getMarketIdByCode(tradeMarket);
        if (market >= 0) {
            PbStockRecord record = new PbStockRecord();
            PbHQDataManager hq = PbHQDataManager.getInstance();
            if ((hq.getHQData_QQ().getData(record, (short) market, code, false)
                    || hq.getHQData_QHQQ().getData(record, (short) market, code, false)
                    || hq.getHQData_Other().getData(record, (short) market, code, false))
                    && record.NowPrice > 0) {
                return BigDecimal.valueOf(record.NowPrice);
            }
        }
        return mQuotePrices.get(key(tradeMarket, code));
    }

    private void loadQuotes() {
        mQuotePrices.clear();
        JSONObject root = parse(readResource(QUOTE_FILE));
        Map<String, String> marketCodes = new HashMap<>();
        Object markets = root.get("Markets");
        if (markets instanceof JSONArray) {
            for (Object m : (JSONArray) markets) {
                JSONObject market = (JSONObject) m;
                marketCodes.put(str(market, "MarketID"), str(market, "Code"));
            }
        }
        Object quotes = root.get("Quotes");
        if (quotes instanceof JSONArray) {
            for (Object q : (JSONArray) quotes) {
                JSONObject quote = (JSONObject) q;
                String marketCode = marketCodes.get(str(quote, "MarketID"));
                if (marketCode != null) {
                    mQuotePrices.put(key(marketCode, str(quote, "ContractID")), toDecimal(str(quote, "NowPrice")));
                }
            }
        }
    }

    // =====================================================================================
    // data file
    // =====================================================================================

    private void loadData() {
        mAccounts.clear();
        mContracts.clear();
        mNextOrderNO = 1;
        mNextDealNO = 1;
        JSONObject root = parse(readResource(DATA_FILE));
        Object contracts = root.get("Contracts");
        if (contracts instanceof JSONArray) {
            for (Object c : (JSONArray) contracts) {
                JSONObject contract = (JSONObject) c;
                mContracts.put(key(str(contract, "54"), str(contract, "63")), contract);
            }
        }
        Object accounts = root.get("Accounts");
        if (accounts instanceof JSONArray) {
            for (Object a : (JSONArray) accounts) {
                JSONObject obj = (JSONObject) a;
                Account acc = new Account();
                acc.loginType = str(obj, "LoginType");
                acc.account = str(obj, "Account");
                acc.password = str(obj, "Password");
                acc.userName = str(obj, "UserName");
                acc.increQueryFlag = str(obj, "IncreQueryFlag");
                acc.wtInterval = str(obj, "WTInterval");
                acc.gdzh = str(obj, "GDZH");
                acc.xwh = str(obj, "XWH");
                JSONObject money = obj.get("Money") instanceof JSONObject ? (JSONObject) obj.get("Money") : new JSONObject();
                acc.available = toDecimal(str(money, "Available"));
                acc.frozen = toDecimal(str(money, "Frozen"));
                acc.margin = toDecimal(str(money, "Margin"));
                for (JSONObject pos : rows(obj, "Positions")) {
                    acc.positions.add(copy(pos));
                }
                for (JSONObject order : rows(obj, "Orders")) {
                    JSONObject o = copy(order);
                    fillOrderFields(acc, o);
                    acc.orders.add(o);
                    mNextOrderNO = Math.max(mNextOrderNO, toInt(o.getAsString("65")) + 1);
                    if (PbTradeData.isCancellableStatus(o.getAsString("156"))) {
                        acc.orderFrozen.put(o.getAsString("65"), pendingFrozen(o));
                    }
                }
                for (JSONObject deal : rows(obj, "Deals")) {
                    JSONObject d = copy(deal);
                    JSONObject contract = mContracts.get(key(str(d, "54"), str(d, "63")));
                    d.put("64", contract == null ? "" : str(contract, "64"));
                    d.put("121", contract == null ? "" : str(contract, "121"));
                    d.put("122", contract == null ? "" : str(contract, "122"));
                    d.put("52", acc.gdzh);
                    if (d.get(PbTradeData.FIELD_DEAL_AMOUNT) == null) {
                        BigDecimal amount = toDecimal(str(d, PbTradeData.FIELD_DEAL_PRICE))
                                .multiply(decimal(contract, "Multiplier"))
                                .multiply(toDecimal(str(d, PbTradeData.FIELD_DEAL_QTY)));
                        d.put(PbTradeData.FIELD_DEAL_AMOUNT, formatMoney(amount));
                    }
                    acc.deals.add(d);
                    mNextDealNO = Math.max(mNextDealNO, toInt(str(d, PbTradeData.FIELD_DEAL_NO)) + 1);
                }
                mAccounts.put(key(acc.loginType, acc.account), acc);
            }
        }
        loadQuotes();
    }

    /** What a pending order of the data file holds frozen (the money file already counts it in). */
    private BigDecimal pendingFrozen(JSONObject order) {
        JSONObject contract = mContracts.get(key(order.getAsString("54"), order.getAsString("63")));
        BigDecimal qty = BigDecimal.valueOf(toInt(order.getAsString("130")) - toInt(order.getAsString("113")));
        BigDecimal fee = decimal(contract, "Fee").multiply(qty);
        boolean buy = "0".equals(order.getAsString("112"));
        if ("0".equals(order.getAsString("117"))) {
            return buy ? toDecimal(order.getAsString("129")).multiply(decimal(contract, "Multiplier")).multiply(qty).add(fee)
                    : decimal(contract, "Margin").multiply(qty).add(fee);
        }
        return buy ? toDecimal(order.getAsString("129")).multiply(decimal(contract, "Multiplier")).multiply(qty).add(fee)
                : BigDecimal.ZERO;
    }

    private static List<JSONObject> rows(JSONObject obj, String name) {
        List<JSONObject> list = new ArrayList<>();
        Object arr = obj.get(name);
        if (arr instanceof JSONArray) {
            for (Object o : (JSONArray) arr) {
                list.add((JSONObject) o);
            }
        }
        return list;
    }

    private static String readResource(String name) {
        try (InputStream in = PbTradeService.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                PbLog.e(TAG, "missing " + name);
                return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            PbLog.e(TAG, "read " + name + ": " + e);
            return "";
        }
    }

    // =====================================================================================
    // helpers
    // =====================================================================================

    private static String key(String a, String b) {
        return (a == null ? "" : a) + "|" + (b == null ? "" : b);
    }

    private static JSONObject parse(String text) {
        if (text == null || text.isEmpty()) {
            return new JSONObject();
        }
        Object o = JSONValue.parse(text);
        return o instanceof JSONObject ? (JSONObject) o : new JSONObject();
    }

    private static JSONObject copy(JSONObject obj) {
        return new JSONObject(obj);
    }

    private static String str(JSONObject obj, String key) {
        Object v = obj == null ? null : obj.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static int toInt(String s) {
        try {
            return new BigDecimal(s.trim()).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    private static BigDecimal toDecimal(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    private static BigDecimal decimal(JSONObject obj, String key) {
        return toDecimal(str(obj, key));
    }

    private static String formatPrice(BigDecimal v) {
        return v.setScale(4, RoundingMode.HALF_UP).toPlainString();
    }

    private static String formatMoney(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String now() {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new java.util.Date());
    }
}

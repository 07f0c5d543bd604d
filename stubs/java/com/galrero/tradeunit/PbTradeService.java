// Stand-in for the maker's trade module (module 90002, "PbModuleTrade") and the trade server behind it: accounts,
// money, positions, today's orders and deals from stubs/resources/trade_accounts.json; no real server is contacted.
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Requests return at once (a request number; a cid for a login); answers come later as messages on the handler given
 * to setMessageHandler: what 1000 reply, 1002 push, 1003 timeout, 1004 status; Bundle "moduleId" 90002, "functionNO",
 * "requestNO", "reservId" (= cid), "owner", "recver", "status", long "errorCode", "jData" {"1","2","data"}.
 * A placed order fills at once, in full, at the latest quote when its price crosses it (buy at or above, sell at or
 * below; a market-price order always); pending orders are matched again before every request of the account.
 * Test hooks: dropConnection, restoreConnection, invalidateCid, setTimeoutDelayMillis, reset.
 */
public class PbTradeService {
    private static final String TAG = "PbTradeService";
    public static final int MODULE_ID = 90002;
    public static final int ERR_INVALID_CID = -38;
    public static final int ERR_DISCONNECTED = -1;
    public static final int ERR_NO_ACCOUNT = -2;
    public static final int ERR_WRONG_PASSWORD = -3;
    public static final int ERR_REJECTED = -10;

    private static PbTradeService mInstance;

    private Handler mMsgHandler;
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, JSONObject> mContracts = new HashMap<>();
    private final Map<String, BigDecimal> mQuotePrices = new HashMap<>();
    private final Map<Integer, Session> mSessions = new LinkedHashMap<>();
    private int mNextCid = 1;
    private int mNextRequestNO = 1;
    private int mNextOrderNO;
    private int mNextDealNO;
    private boolean mServerUp;
    private long mTimeoutDelayMillis;

    private static class Account {
        String password;
        JSONObject info;
        BigDecimal available, frozen, margin;
        final List<JSONObject> positions = new ArrayList<>();
        final List<JSONObject> orders = new ArrayList<>();
        final List<JSONObject> deals = new ArrayList<>();
        /** order number -> money / margin it holds frozen */
        final Map<String, BigDecimal> orderFrozen = new HashMap<>();
        /** order number -> owner, recver of the request that placed it */
        final Map<String, int[]> orderOwner = new HashMap<>();
    }

    private static class Session {
        int cid;
        Account account;
        String ip, port;
        boolean connected = true, valid = true;
        /** order number -> status last sent to this cid; deal numbers sent */
        final Map<String, String> sentOrders = new HashMap<>();
        final Set<String> sentDeals = new HashSet<>();
    }

    private PbTradeService() {
        reset();
    }

    public static synchronized PbTradeService getInstance() {
        if (mInstance == null) {
            mInstance = new PbTradeService();
        }
        return mInstance;
    }

    public synchronized void setMessageHandler(Handler handler) {
        mMsgHandler = handler;
    }

    // ---------------- test hooks ----------------

    /** The server becomes unreachable: each cid gets a 1004 with status -1; requests then get a 1003. */
    public synchronized void dropConnection() {
        mServerUp = false;
        for (Session s : mSessions.values()) {
            if (s.connected) {
                s.connected = false;
                sendStatus(s.cid, ERR_DISCONNECTED, "交易连接断开");
            }
        }
    }

    /** The server is reachable again; each cid stays down until reconnectConnect. */
    public synchronized void restoreConnection() {
        mServerUp = true;
    }

    /** The server forgets the cid: its connection drops (1004 status -38) and reconnecting answers -38. */
    public synchronized void invalidateCid(int cid) {
        Session s = mSessions.get(cid);
        if (s != null) {
            s.valid = false;
            if (s.connected) {
                s.connected = false;
                sendStatus(cid, ERR_INVALID_CID, "cid失效");
            }
        }
    }

    /** Delay of the 1003 a request gets while its connection is down (default 0). */
    public synchronized void setTimeoutDelayMillis(long ms) {
        mTimeoutDelayMillis = ms;
    }

    /** Back to the data file: no cids, server up, timeout delay 0. */
    public synchronized void reset() {
        mSessions.clear();
        mServerUp = true;
        mTimeoutDelayMillis = 0;
        loadData();
    }

    // ---------------- module API ----------------

    /** Returns the new cid; the outcome comes as a 6011 reply ("1" result, "2" message, errorCode < 0 on failure). */
    public synchronized int WTLogin(String loginType, String account, String password, String nodeName,
                                    String ip, String port, int owner, int recver) {
        int cid = mNextCid++;
        Account acc = mAccounts.get(key(loginType, account));
        long err = !mServerUp ? ERR_DISCONNECTED : acc == null ? ERR_NO_ACCOUNT
                : !acc.password.equals(password) ? ERR_WRONG_PASSWORD : 0;
        JSONObject jData = result(err, err == ERR_DISCONNECTED ? "连接交易服务器失败" : err == ERR_NO_ACCOUNT ? "账号不存在"
                : err == ERR_WRONG_PASSWORD ? "密码错误" : "登录成功");
        if (err == 0) {
            Session s = new Session();
            s.cid = cid;
            s.account = acc;
            s.ip = ip;
            s.port = port;
            // the cid starts from the account's state at login: only later changes are news to it
            markSent(s, acc.orders, acc.deals);
            mSessions.put(cid, s);
            rowsOf(jData).add(acc.info);
        }
        send(1000, 6011, mNextRequestNO++, cid, owner, recver, err, jData, 0);
        return cid;
    }

    public synchronized int WTLogout(int cid) {
        return mSessions.remove(cid) == null ? ERR_INVALID_CID : 0;
    }

    /** {"Count":n,"Accinfo":[{"CID","ServiceIP","Port"}]} of the logged-in cids. */
    public synchronized String WTGetLoginList() {
        JSONArray list = new JSONArray();
        for (Session s : mSessions.values()) {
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
     * 6012 money, 6013 deals, 6014 positions, 6019 orders, 6021 order, 6022 cancel; any other function answers an
     * empty list. Returns the request number, -38 for an unknown cid.
     */
    public synchronized int WTRequest(int cid, int functionNO, int owner, int recver, String param) {
        Session s = mSessions.get(cid);
        if (s == null) {
            return ERR_INVALID_CID;
        }
        int no = mNextRequestNO++;
        if (!isUp(s)) {
            sendTimeout(s, functionNO, no, owner, recver);
            return no;
        }
        Object parsed = JSONValue.parse(param == null || param.isEmpty() ? "{}" : param);
        JSONObject p = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
        Account acc = s.account;
        matchPendingOrders(acc);
        switch (functionNO) {
            case 6012:
                send(1000, 6012, no, cid, owner, recver, 0, moneyTable(acc), 0);
                break;
            case 6013:
                send(1000, 6013, no, cid, owner, recver, 0, sentTable(s, null, acc.deals), 0);
                break;
            case 6014:
                send(1000, 6014, no, cid, owner, recver, 0, positionsTable(acc, str(p, "54"), str(p, "63")), 0);
                break;
            case 6019:
                send(1000, 6019, no, cid, owner, recver, 0, sentTable(s, acc.orders, null), 0);
                break;
            case 6021:
                placeOrder(s, no, owner, recver, p);
                break;
            case 6022:
                cancelOrder(s, no, owner, recver, str(p, "65"));
                break;
            default:
                send(1000, functionNO, no, cid, owner, recver, 0, result(0, ""), 0);
        }
        return no;
    }

    /**
     * 同步刷新: answers 6019 (orders) with the returned request number, then pushes 6020 (orders changed since last sent
     * to this cid) and 6016 (deals not yet sent).
     */
    public synchronized int WTSynFlash(int cid, int owner, int recver) {
        Session s = mSessions.get(cid);
        if (s == null) {
            return ERR_INVALID_CID;
        }
        int no = mNextRequestNO++;
        if (!isUp(s)) {
            sendTimeout(s, 6019, no, owner, recver);
            return no;
        }
        Account acc = s.account;
        matchPendingOrders(acc);
        JSONArray changed = unsentOrders(s);
        JSONArray newDeals = unsentDeals(s);
        send(1000, 6019, no, cid, owner, recver, 0, sentTable(s, acc.orders, null), 0);
        send(1002, 6020, 0, cid, owner, recver, 0, table(changed), 0);
        send(1002, 6016, 0, cid, owner, recver, 0, table(newDeals), 0);
        return no;
    }

    /** 增量查询: 6020 pushes the orders changed since last sent, 6016 the deals not yet sent. */
    public synchronized int WTIncreaseQuery(int cid, int functionNO) {
        Session s = mSessions.get(cid);
        if (s == null || (functionNO != 6020 && functionNO != 6016)) {
            return ERR_INVALID_CID;
        }
        int no = mNextRequestNO++;
        if (!isUp(s)) {
            sendTimeout(s, functionNO, no, 0, 0);
            return no;
        }
        matchPendingOrders(s.account);
        JSONArray rows = functionNO == 6020 ? unsentOrders(s) : unsentDeals(s);
        markSent(s, functionNO == 6020 ? rows : null, functionNO == 6016 ? rows : null);
        send(1002, functionNO, no, cid, 0, 0, 0, table(rows), 0);
        return no;
    }

    /**
     * Returns at once: -38 invalid cid, -1 while the server is unreachable (response then holds {"1","2"} text),
     * else 0 and a 6011 reply follows whose "1" is the step code (0 connected).
     */
    public synchronized int WTReconnect(int owner, int recver, int cid, byte[] response) {
        Session s = mSessions.get(cid);
        int ret = s == null || !s.valid ? ERR_INVALID_CID : !mServerUp ? ERR_DISCONNECTED : 0;
        if (response != null) {
            Arrays.fill(response, (byte) 0);
            if (ret < 0) {
                byte[] b = result(ret, ret == ERR_INVALID_CID ? "cid失效,请重新登录" : "交易服务器连接失败")
                        .toJSONString().getBytes(StandardCharsets.UTF_8);
                System.arraycopy(b, 0, response, 0, Math.min(b.length, response.length - 1));
            }
        }
        if (ret == 0) {
            s.connected = true;
            send(1000, 6011, mNextRequestNO++, cid, owner, recver, 0, result(0, "重连成功"), 0);
        }
        return ret;
    }

    /** requestId while the cid's connection is fine, -38 for an invalid cid, -1 while it is down. */
    public synchronized int WTCheckTradeAccountActive(int requestId, int cid) {
        Session s = mSessions.get(cid);
        return s == null || !s.valid ? ERR_INVALID_CID : !isUp(s) ? ERR_DISCONNECTED : requestId;
    }

    // ---------------- orders ----------------

    private void placeOrder(Session s, int no, int owner, int recver, JSONObject p) {
        Account acc = s.account;
        String market = str(p, "54"), code = str(p, "63"), side = str(p, "112"), openClose = str(p, "117");
        String covered = "1".equals(str(p, "125")) ? "1" : "0";
        String sjType = str(p, "127");
        boolean marketPrice = !sjType.isEmpty() && !"0".equals(sjType);
        JSONObject contract = mContracts.get(key(market, code));
        int qty = toDecimal(str(p, "130")).intValue();
        BigDecimal price = toDecimal(str(p, "129"));
        if (marketPrice && contract != null) {
            BigDecimal latest = latestPrice(market, code);
            price = latest == null ? BigDecimal.ZERO : latest;
        }
        String error = contract == null ? "合约代码不存在"
                : !"0".equals(side) && !"1".equals(side) ? "买卖方向错误"
                : !"0".equals(openClose) && !"1".equals(openClose) ? "开平标志错误"
                : qty <= 0 ? "委托数量错误"
                : price.signum() <= 0 ? "委托价格错误"
                // 卖平 closes a right-holder position, 买平 an obligation one
                : "1".equals(openClose) && closableQuantity(acc, market, code, "1".equals(side) ? "0" : "1", covered) < qty
                ? "可平仓数量不足" : null;
        JSONObject order = new JSONObject();
        order.put("54", market);
        order.put("63", code);
        order.put("112", side);
        order.put("117", openClose);
        order.put("125", covered);
        order.put("130", String.valueOf(qty));
        order.put("129", formatPrice(price));
        order.put("127", marketPrice ? sjType : "0");
        BigDecimal freeze = error == null ? frozenOf(order) : BigDecimal.ZERO;
        if (error == null && freeze.compareTo(acc.available) > 0) {
            error = "可用资金不足";
        }
        if (error != null) {
            send(1000, 6021, no, s.cid, owner, recver, ERR_REJECTED, result(ERR_REJECTED, error), 0);
            return;
        }
        String orderNo = String.valueOf(mNextOrderNO++);
        order.put("65", orderNo);
        order.put("160", new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
        completeOrder(acc, order, PbTradeData.WT_STATUS_REPORTED);
        acc.orders.add(order);
        acc.orderFrozen.put(orderNo, freeze);
        acc.orderOwner.put(orderNo, new int[]{owner, recver});
        acc.available = acc.available.subtract(freeze);
        acc.frozen = acc.frozen.add(freeze);

        JSONObject reply = result(0, "委托已报");
        rowsOf(reply).add(new JSONObject(order));
        send(1000, 6021, no, s.cid, owner, recver, 0, reply, 0);
        pushOrder(acc, order);
        pushMoney(acc, owner, recver);
        matchPendingOrders(acc);
    }

    private void cancelOrder(Session s, int no, int owner, int recver, String orderNo) {
        Account acc = s.account;
        JSONObject order = null;
        for (JSONObject o : acc.orders) {
            if (orderNo.equals(o.getAsString("65"))) {
                order = o;
            }
        }
        String error = order == null ? "委托不存在" : !PbTradeData.isCancellableStatus(order.getAsString("156"))
                ? "该委托状态为" + order.getAsString("157") + ",不可撤单" : null;
        if (error != null) {
            send(1000, 6022, no, s.cid, owner, recver, ERR_REJECTED, result(ERR_REJECTED, error), 0);
            return;
        }
        setStatus(order, PbTradeData.WT_STATUS_CANCELLED);
        releaseFrozen(acc, orderNo);
        JSONObject reply = result(0, "撤单成功");
        JSONObject row = new JSONObject();
        row.put("65", orderNo);
        rowsOf(reply).add(row);
        send(1000, 6022, no, s.cid, owner, recver, 0, reply, 0);
        pushOrder(acc, order);
        pushMoney(acc, owner, recver);
    }

    /** Money an order holds frozen: the premium of a buy, the margin of a sell open, plus the fee. */
    private BigDecimal frozenOf(JSONObject order) {
        JSONObject contract = mContracts.get(key(order.getAsString("54"), order.getAsString("63")));
        BigDecimal qty = BigDecimal.valueOf(toDecimal(order.getAsString("130")).intValue()
                - toDecimal(order.getAsString("113")).intValue());
        BigDecimal fee = decimal(contract, "Fee").multiply(qty);
        if ("0".equals(order.getAsString("112"))) {
            return toDecimal(order.getAsString("129")).multiply(decimal(contract, "Multiplier")).multiply(qty).add(fee);
        }
        return "0".equals(order.getAsString("117")) ? decimal(contract, "Margin").multiply(qty).add(fee) : BigDecimal.ZERO;
    }

    private void matchPendingOrders(Account acc) {
        for (JSONObject order : new ArrayList<>(acc.orders)) {
            if (!PbTradeData.isCancellableStatus(order.getAsString("156"))) {
                continue;
            }
            BigDecimal latest = latestPrice(order.getAsString("54"), order.getAsString("63"));
            if (latest == null || latest.signum() <= 0) {
                continue;
            }
            int cmp = toDecimal(order.getAsString("129")).compareTo(latest);
            if (!"0".equals(order.getAsString("127")) || ("0".equals(order.getAsString("112")) ? cmp >= 0 : cmp <= 0)) {
                fill(acc, order, latest);
            }
        }
    }

    private void fill(Account acc, JSONObject order, BigDecimal price) {
        String orderNo = order.getAsString("65");
        JSONObject contract = mContracts.get(key(order.getAsString("54"), order.getAsString("63")));
        int qty = toDecimal(order.getAsString("130")).intValue() - toDecimal(order.getAsString("113")).intValue();
        BigDecimal q = BigDecimal.valueOf(qty);
        BigDecimal amount = price.multiply(decimal(contract, "Multiplier")).multiply(q);
        BigDecimal fee = decimal(contract, "Fee").multiply(q);
        BigDecimal margin = decimal(contract, "Margin").multiply(q);
        boolean buy = "0".equals(order.getAsString("112"));
        boolean open = "0".equals(order.getAsString("117"));
        releaseFrozen(acc, orderNo);
        acc.available = buy ? acc.available.subtract(amount).subtract(fee) : acc.available.add(amount).subtract(fee);
        if (open && !buy) {
            acc.available = acc.available.subtract(margin);
            acc.margin = acc.margin.add(margin);
        } else if (!open && buy) {
            margin = margin.min(acc.margin);
            acc.available = acc.available.add(margin);
            acc.margin = acc.margin.subtract(margin);
        }
        // a buy open or sell close moves the right-holder position ("112" 0), the others the obligation one
        String positionSide = open == buy ? "0" : "1";
        JSONObject pos = null;
        for (JSONObject p : acc.positions) {
            if (sameContract(p, order) && positionSide.equals(p.getAsString("112"))
                    && order.getAsString("125").equals(p.getAsString("125"))) {
                pos = p;
            }
        }
        if (open) {
            if (pos == null) {
                pos = new JSONObject();
                for (String f : new String[]{"54", "63", "125"}) {
                    pos.put(f, order.getAsString(f));
                }
                pos.put("112", positionSide);
                pos.put("135", "0");
                pos.put("136", "0");
                acc.positions.add(pos);
            }
            int old = toDecimal(pos.getAsString("135")).intValue();
            BigDecimal cost = toDecimal(pos.getAsString("136")).multiply(BigDecimal.valueOf(old)).add(price.multiply(q))
                    .divide(BigDecimal.valueOf(old + qty), 4, RoundingMode.HALF_UP);
            pos.put("135", String.valueOf(old + qty));
            pos.put("136", formatPrice(cost));
        } else if (pos != null) {
            int left = toDecimal(pos.getAsString("135")).intValue() - qty;
            if (left <= 0) {
                acc.positions.remove(pos);
            } else {
                pos.put("135", String.valueOf(left));
            }
        }
        order.put("113", order.getAsString("130"));
        order.put("114", formatPrice(price));
        setStatus(order, PbTradeData.WT_STATUS_FILLED);

        JSONObject deal = new JSONObject();
        for (String f : new String[]{"65", "54", "63", "64", "112", "117", "125", "52", "121", "122"}) {
            deal.put(f, order.getAsString(f));
        }
        deal.put(PbTradeData.FIELD_DEAL_NO, String.valueOf(mNextDealNO++));
        deal.put(PbTradeData.FIELD_DEAL_QTY, String.valueOf(qty));
        deal.put(PbTradeData.FIELD_DEAL_PRICE, formatPrice(price));
        deal.put(PbTradeData.FIELD_DEAL_AMOUNT, formatMoney(amount));
        deal.put(PbTradeData.FIELD_DEAL_TIME, new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
        acc.deals.add(deal);

        int[] or = acc.orderOwner.getOrDefault(orderNo, new int[2]);
        pushOrder(acc, order);
        for (Session s : sessionsOf(acc)) {
            JSONArray rows = new JSONArray();
            rows.add(new JSONObject(deal));
            JSONObject jData = table(rows);
            // "223": status of the order after this deal
            jData.put("223", order.getAsString("156"));
            s.sentDeals.add(deal.getAsString(PbTradeData.FIELD_DEAL_NO));
            send(1002, 56004, 0, s.cid, or[0], or[1], 0, jData, 0);
            send(1002, 6014, 0, s.cid, or[0], or[1], 0, positionsTable(acc, "", ""), 0);
        }
        pushMoney(acc, or[0], or[1]);
    }

    /** Position quantity less what pending close orders already hold. */
    private static int closableQuantity(Account acc, String market, String code, String positionSide, String covered) {
        int qty = 0;
        String closingSide = "0".equals(positionSide) ? "1" : "0";
        for (JSONObject p : acc.positions) {
            if (market.equals(p.getAsString("54")) && code.equals(p.getAsString("63"))
                    && positionSide.equals(p.getAsString("112")) && covered.equals(p.getAsString("125"))) {
                qty += toDecimal(p.getAsString("135")).intValue();
            }
        }
        for (JSONObject o : acc.orders) {
            if (PbTradeData.isCancellableStatus(o.getAsString("156")) && "1".equals(o.getAsString("117"))
                    && market.equals(o.getAsString("54")) && code.equals(o.getAsString("63"))
                    && closingSide.equals(o.getAsString("112")) && covered.equals(o.getAsString("125"))) {
                qty -= toDecimal(o.getAsString("130")).intValue() - toDecimal(o.getAsString("113")).intValue();
            }
        }
        return qty;
    }

    private static void releaseFrozen(Account acc, String orderNo) {
        BigDecimal f = acc.orderFrozen.remove(orderNo);
        if (f != null) {
            acc.available = acc.available.add(f);
            acc.frozen = acc.frozen.subtract(f);
        }
    }

    private static void setStatus(JSONObject order, String status) {
        order.put("156", status);
        order.put("157", PbTradeData.WT_STATUS_FILLED.equals(status) ? "已成" : PbTradeData.WT_STATUS_CANCELLED.equals(status)
                ? "已撤" : PbTradeData.WT_STATUS_PART_FILLED.equals(status) ? "部成" : "已报");
    }

    /** The fields an order row carries besides those of the request. */
    private void completeOrder(Account acc, JSONObject order, String status) {
        JSONObject contract = mContracts.get(key(order.getAsString("54"), order.getAsString("63")));
        for (String f : new String[]{"64", "121", "122"}) {
            order.put(f, str(contract, f));
        }
        order.put("52", acc.info.getAsString("52"));
        order.put("161", acc.info.getAsString("161"));
        order.put("162", acc.info.getAsString("161"));
        for (String f : new String[]{"113", "127", "40", "261"}) {
            order.putIfAbsent(f, "0");
        }
        order.putIfAbsent("44", "");
        setStatus(order, status);
    }

    private static boolean sameContract(JSONObject a, JSONObject b) {
        return a.getAsString("54").equals(b.getAsString("54")) && a.getAsString("63").equals(b.getAsString("63"));
    }

    // ---------------- tables and messages ----------------

    private JSONObject moneyTable(Account acc) {
        JSONObject row = new JSONObject();
        row.put(PbTradeData.FIELD_MONEY_AVAILABLE, formatMoney(acc.available));
        row.put(PbTradeData.FIELD_MONEY_FROZEN, formatMoney(acc.frozen));
        row.put(PbTradeData.FIELD_MONEY_MARGIN, formatMoney(acc.margin));
        row.put(PbTradeData.FIELD_MONEY_TOTAL, formatMoney(acc.available.add(acc.frozen).add(acc.margin)));
        JSONArray rows = new JSONArray();
        rows.add(row);
        return table(rows);
    }

    /** Positions (of one market / contract when given); "137" -99999999 leaves the available quantity to the client. */
    private JSONObject positionsTable(Account acc, String market, String code) {
        JSONArray rows = new JSONArray();
        for (JSONObject pos : acc.positions) {
            if ((market.isEmpty() || market.equals(pos.getAsString("54"))) && (code.isEmpty() || code.equals(pos.getAsString("63")))) {
                JSONObject row = new JSONObject(pos);
                JSONObject contract = mContracts.get(key(pos.getAsString("54"), pos.getAsString("63")));
                for (String f : new String[]{"64", "121", "122"}) {
                    row.put(f, str(contract, f));
                }
                row.put("52", acc.info.getAsString("52"));
                row.put("137", "-99999999");
                row.put("152", "");
                rows.add(row);
            }
        }
        return table(rows);
    }

    /** Copies of the orders or deals, recorded as sent to the cid. */
    private static JSONObject sentTable(Session s, List<JSONObject> orders, List<JSONObject> deals) {
        JSONArray rows = new JSONArray();
        for (JSONObject o : orders != null ? orders : deals) {
            rows.add(new JSONObject(o));
        }
        markSent(s, orders != null ? rows : null, deals != null ? rows : null);
        return table(rows);
    }

    private static void markSent(Session s, List<?> orders, List<?> deals) {
        if (orders != null) {
            for (Object o : orders) {
                s.sentOrders.put(((JSONObject) o).getAsString("65"), ((JSONObject) o).getAsString("156"));
            }
        }
        if (deals != null) {
            for (Object d : deals) {
                s.sentDeals.add(((JSONObject) d).getAsString(PbTradeData.FIELD_DEAL_NO));
            }
        }
    }

    private static JSONArray unsentOrders(Session s) {
        JSONArray rows = new JSONArray();
        for (JSONObject o : s.account.orders) {
            if (!o.getAsString("156").equals(s.sentOrders.get(o.getAsString("65")))) {
                rows.add(new JSONObject(o));
            }
        }
        return rows;
    }

    private static JSONArray unsentDeals(Session s) {
        JSONArray rows = new JSONArray();
        for (JSONObject d : s.account.deals) {
            if (!s.sentDeals.contains(d.getAsString(PbTradeData.FIELD_DEAL_NO))) {
                rows.add(new JSONObject(d));
            }
        }
        return rows;
    }

    private List<Session> sessionsOf(Account acc) {
        List<Session> list = new ArrayList<>();
        for (Session s : mSessions.values()) {
            if (s.account == acc && isUp(s)) {
                list.add(s);
            }
        }
        return list;
    }

    /** 56005 of one order to every connected cid of the account. */
    private void pushOrder(Account acc, JSONObject order) {
        int[] or = acc.orderOwner.getOrDefault(order.getAsString("65"), new int[2]);
        for (Session s : sessionsOf(acc)) {
            JSONArray rows = new JSONArray();
            rows.add(new JSONObject(order));
            markSent(s, rows, null);
            send(1002, 56005, 0, s.cid, or[0], or[1], 0, table(rows), 0);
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

    private void sendTimeout(Session s, int functionNO, int no, int owner, int recver) {
        send(1003, functionNO, no, s.cid, owner, recver, ERR_DISCONNECTED,
                result(ERR_DISCONNECTED, "交易请求超时,请稍后查看委托"), mTimeoutDelayMillis);
    }

    private void sendStatus(int cid, int status, String text) {
        send(1004, 0, 0, cid, 0, 0, status, result(status, text), 0);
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
        if (what == 1004) {
            b.putInt("status", (int) errorCode);
        }
        b.putLong("errorCode", errorCode);
        b.putSerializable("jData", jData);
        msg.setData(b);
        h.sendMessageDelayed(msg, delayMillis);
    }

    private static JSONObject result(long code, String text) {
        return table(new JSONArray(), String.valueOf(code), text);
    }

    private static JSONObject table(JSONArray rows) {
        return table(rows, "0", "");
    }

    private static JSONObject table(JSONArray rows, String code, String text) {
        JSONObject obj = new JSONObject();
        obj.put("1", code);
        obj.put("2", text);
        obj.put("data", rows);
        return obj;
    }

    private static JSONArray rowsOf(JSONObject table) {
        return (JSONArray) table.get("data");
    }

    // ---------------- quotes and data file ----------------

    /**
     * Latest price as the quote side last delivered it (the app's quote caches), else the quote server's data file;
     * null when none. The trade market code is the quote market's Code.
     */
    private BigDecimal latestPrice(String tradeMarket, String code) {
        PbHQDataManager hq = PbHQDataManager.getInstance();
        short market = (short) hq.getMarketIdByCode(tradeMarket);
        PbStockRecord r = new PbStockRecord();
        if (market >= 0 && (hq.getHQData_QQ().getData(r, market, code, false) || hq.getHQData_QHQQ().getData(r, market, code, false)
                || hq.getHQData_Other().getData(r, market, code, false)) && r.NowPrice > 0) {
            return BigDecimal.valueOf(r.NowPrice);
        }
        return mQuotePrices.get(key(tradeMarket, code));
    }

    private void loadData() {
        mAccounts.clear();
        mContracts.clear();
        mQuotePrices.clear();
        mNextOrderNO = 1;
        mNextDealNO = 1;
        JSONObject quotes = readJson("hq_data.json");
        Map<String, String> marketCodes = new HashMap<>();
        for (JSONObject m : list(quotes, "Markets")) {
            marketCodes.put(str(m, "MarketID"), str(m, "Code"));
        }
        for (JSONObject q : list(quotes, "Quotes")) {
            mQuotePrices.put(key(marketCodes.get(str(q, "MarketID")), str(q, "ContractID")), toDecimal(str(q, "NowPrice")));
        }
        JSONObject root = readJson("trade_accounts.json");
        for (JSONObject c : list(root, "Contracts")) {
            mContracts.put(key(str(c, "54"), str(c, "63")), c);
        }
        for (JSONObject obj : list(root, "Accounts")) {
            Account acc = new Account();
            acc.password = str(obj, "Password");
            acc.info = new JSONObject();
            acc.info.put("Account", str(obj, "Account"));
            acc.info.put("IncreQueryFlag", str(obj, "IncreQueryFlag"));
            acc.info.put("WTInterval", str(obj, "WTInterval"));
            acc.info.put("52", str(obj, "GDZH"));
            acc.info.put("161", str(obj, "XWH"));
            JSONObject money = (JSONObject) obj.get("Money");
            acc.available = decimal(money, "Available");
            acc.frozen = decimal(money, "Frozen");
            acc.margin = decimal(money, "Margin");
            for (JSONObject pos : list(obj, "Positions")) {
                acc.positions.add(new JSONObject(pos));
            }
            for (JSONObject o : list(obj, "Orders")) {
                JSONObject order = new JSONObject(o);
                completeOrder(acc, order, str(o, "156"));
                acc.orders.add(order);
                mNextOrderNO = Math.max(mNextOrderNO, toDecimal(str(o, "65")).intValue() + 1);
                if (PbTradeData.isCancellableStatus(str(o, "156"))) {
                    // the file's money already counts it in Frozen
                    acc.orderFrozen.put(str(o, "65"), frozenOf(order));
                }
            }
            for (JSONObject d : list(obj, "Deals")) {
                JSONObject deal = new JSONObject(d);
                JSONObject contract = mContracts.get(key(str(d, "54"), str(d, "63")));
                for (String f : new String[]{"64", "121", "122"}) {
                    deal.put(f, str(contract, f));
                }
                deal.put("52", str(obj, "GDZH"));
                deal.put(PbTradeData.FIELD_DEAL_AMOUNT, formatMoney(decimal(d, PbTradeData.FIELD_DEAL_PRICE)
                        .multiply(decimal(contract, "Multiplier")).multiply(decimal(d, PbTradeData.FIELD_DEAL_QTY))));
                acc.deals.add(deal);
                mNextDealNO = Math.max(mNextDealNO, toDecimal(str(d, PbTradeData.FIELD_DEAL_NO)).intValue() + 1);
            }
            mAccounts.put(key(str(obj, "LoginType"), str(obj, "Account")), acc);
        }
    }

    private static JSONObject readJson(String name) {
        try (InputStream in = PbTradeService.class.getClassLoader().getResourceAsStream(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return (JSONObject) JSONValue.parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            PbLog.e(TAG, "cannot read " + name + ": " + e);
            return new JSONObject();
        }
    }

    private static List<JSONObject> list(JSONObject obj, String name) {
        List<JSONObject> l = new ArrayList<>();
        if (obj.get(name) instanceof JSONArray) {
            for (Object o : (JSONArray) obj.get(name)) {
                l.add((JSONObject) o);
            }
        }
        return l;
    }

    private static String key(String a, String b) {
        return a + "|" + b;
    }

    private static String str(JSONObject obj, String key) {
        Object v = obj == null ? null : obj.get(key);
        return v == null ? "" : String.valueOf(v);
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
}

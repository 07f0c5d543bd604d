// Stand-in for the quote module (PbModuleHQ) and its quote server: server nodes, name tables, market info and quotes
// come from stubs/resources/hq_data.json; no socket is opened. Status and push messages go to the top page's handler.
package com.galrero.hqunit;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galrero.commutils.fileutils.PbLog;
import com.galrero.uimanager.data.PbHQDataManager;
import com.galrero.uimanager.data.PbStockRecord;
import com.galrero.uimanager.data.tools.PbDataTools;
import com.galrero.uimanager.uicontroll.PbUIListener;
import com.galrero.uimanager.uicontroll.PbUIManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * The quote module. Messages it sends (module 90000): what = 1004 status (1 disconnected, 20
 * connected, 21 choosing the fastest server automatically) and what = 1002 quote push (jData
 * {"data":[{"2":market,"3":code,"5":latest price}]}). They are handed to the handler of the page on
 * top when they are delivered on the main looper, and dropped when that page has none.
 */
public class PbHQService {

    private static final String TAG = "PbHQService";
    public static final String DATA_FILE = "hq_data.json";

    public static final int MODULE_ID = 90000;
    public static final int MSG_PUSH = 1002;
    public static final int MSG_STATUS = 1004;
    public static final int STATUS_DISCONNECTED = 1;
    public static final int STATUS_CONNECTED = 20;
    public static final int STATUS_AUTO_CHOOSING = 21;
    /** functionNO of a quote push */
    public static final int FUNC_QUOTE_PUSH = 1;

    private static PbHQService mInstance;

    private final JSONArray mServers;
    private final JSONObject mMarketData;
    private final Map<Integer, PbNameTable> mNameTables = new HashMap<>();
    private final Map<String, JSONObject> mQuotes = new HashMap<>();
    /** owner -> subscribed "market|code" keys */
    private final Map<Integer, Set<String>> mSubscriptions = new HashMap<>();

    /** -1: the fastest online node is chosen automatically */
    private int mSpecificServer = -1;
    /** index of the connected node, -1 when disconnected */
    private int mConnectedServer = -1;
    private int mRequestNo = 0;

    public static synchronized PbHQService getInstance() {
        if (mInstance == null) {
            mInstance = new PbHQService();
        }
        return mInstance;
    }

    private PbHQService() {
        JSONObject data = loadData();
        mServers = data.get("Servers") instanceof JSONArray ? (JSONArray) data.get("Servers") : new JSONArray();

        mMarketData = new JSONObject();
        mMarketData.put("MarketKindScheme", data.get("MarketKindScheme"));
        mMarketData.put("Markets", data.get("Markets"));

        Object tables = data.get("NameTables");
        if (tables instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) tables).entrySet()) {
                short market = (short) Integer.parseInt(e.getKey());
                PbNameTable table = new PbNameTable(market);
                for (Object o : (JSONArray) e.getValue()) {
                    table.addItem(toItem(market, (JSONObject) o));
                }
                mNameTables.put((int) market, table);
            }
        }
        Object quotes = data.get("Quotes");
        if (quotes instanceof JSONArray) {
            for (Object o : (JSONArray) quotes) {
                JSONObject q = (JSONObject) o;
                mQuotes.put(key(num(q, "MarketID").intValue(), q.getAsString("ContractID")), q);
            }
        }
        // The module connects when it is loaded, choosing the server automatically.
        mConnectedServer = chooseFastestServer();
    }

    private static JSONObject loadData() {
        try (InputStream in = PbHQService.class.getClassLoader().getResourceAsStream(DATA_FILE)) {
            if (in == null) {
                PbLog.e(TAG, "missing " + DATA_FILE);
                return new JSONObject();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            Object parsed = JSONValue.parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
            return parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
        } catch (Exception e) {
            PbLog.e(TAG, "cannot read " + DATA_FILE + ": " + e);
            return new JSONObject();
        }
    }

    private static PbNameTableItem toItem(short market, JSONObject o) {
        PbNameTableItem item = new PbNameTableItem();
        item.MarketID = market;
        item.ContractID = str(o, "ContractID");
        item.ContractName = str(o, "ContractName");
        item.ExchContractID = str(o, "ExchContractID");
        item.GroupCode = str(o, "GroupCode");
        item.GroupFlag = num(o, "GroupFlag").shortValue();
        item.GroupOffset = num(o, "GroupOffset").shortValue();
        item.PriceDecimal = num(o, "PriceDecimal").intValue();
        item.PriceRate = num(o, "PriceRate").intValue();
        item.VolUnit = num(o, "VolUnit").intValue();
        item.Multiplier = num(o, "Multiplier").intValue();
        return item;
    }

    private static String str(JSONObject o, String k) {
        String s = o.getAsString(k);
        return s == null ? "" : s;
    }

    private static Number num(JSONObject o, String k) {
        Object v = o == null ? null : o.get(k);
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof String) {
            try {
                return Double.valueOf((String) v);
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
        return 0;
    }

    /** A market id given as text; -1 when it is not a number. */
    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String key(int market, String code) {
        return market + "|" + code;
    }

    // ---------------------------------------------------------------- servers

    /** The online node with the smallest measured delay, or -1 when none is online. */
    private int chooseFastestServer() {
        int best = -1;
        long bestDelay = Long.MAX_VALUE;
        for (int i = 0; i < mServers.size(); i++) {
            JSONObject node = (JSONObject) mServers.get(i);
            if (!Boolean.TRUE.equals(node.get("Online"))) {
                continue;
            }
            long delay = num(node, "Delay").longValue();
            if (delay < bestDelay) {
                bestDelay = delay;
                best = i;
            }
        }
        return best;
    }

    /**
     * Chooses the server node used by the next HQReConnect: its index in the node list, or -1 to
     * let the module choose the fastest one.
     */
    public synchronized void setSpecficServer(int index) {
        mSpecificServer = index < 0 ? -1 : index;
    }

    /**
     * Connects again to the chosen node. Reports (1004, module 90000) status 21 first when the
     * choice is automatic, then 20 when the node is online, or 1 (disconnected) when it is not.
     *
     * @return 0, or -1 when the chosen index is not a node
     */
    public synchronized int HQReConnect(int owner) {
        int target;
        if (mSpecificServer < 0) {
            sendStatus(STATUS_AUTO_CHOOSING, owner);
            target = chooseFastestServer();
        } else {
            if (mSpecificServer >= mServers.size()) {
                return -1;
            }
            JSONObject node = (JSONObject) mServers.get(mSpecificServer);
            target = Boolean.TRUE.equals(node.get("Online")) ? mSpecificServer : -1;
        }
        mConnectedServer = target;
        sendStatus(target >= 0 ? STATUS_CONNECTED : STATUS_DISCONNECTED, owner);
        return 0;
    }

    /**
     * Two-pass read of {"ConnectedIP":ip,"NodeName":"name1,name2,..."} (ConnectedIP is empty while
     * disconnected). The text and a closing 0 byte are copied into buf only when len leaves room
     * for both; the text's length in bytes is returned either way.
     */
    public synchronized int HQGetConnectionServerInfo(byte[] buf, int len) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < mServers.size(); i++) {
            if (i > 0) {
                names.append(',');
            }
            names.append(((JSONObject) mServers.get(i)).getAsString("NodeName"));
        }
        JSONObject info = new JSONObject();
        info.put("ConnectedIP", mConnectedServer >= 0 ? ((JSONObject) mServers.get(mConnectedServer)).getAsString("IP") : "");
        info.put("NodeName", names.toString());
        return copyOut(info.toJSONString(), buf, len);
    }

    static int copyOut(String text, byte[] buf, int len) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (buf != null && len >= bytes.length + 1 && buf.length >= bytes.length + 1) {
            System.arraycopy(bytes, 0, buf, 0, bytes.length);
            buf[bytes.length] = 0;
        }
        return bytes.length;
    }

    // ---------------------------------------------------------------- data for the data manager

    /** {"MarketKindScheme":{...},"Markets":[...]} as the server sends it. */
    public synchronized String HQGetMarketInfo() {
        return mMarketData.toJSONString();
    }

    /** The name table of a market, or null when the server has none for it. */
    public synchronized PbNameTable HQGetNameTable(int market) {
        return mNameTables.get(market);
    }

    // ---------------------------------------------------------------- subscriptions

    /**
     * Subscribes the quotes of the contracts in param ({"1":[{"2":market,"3":code},...]}): each
     * known quote is put into the quote cache of its market kind, then one 1002 push lists them.
     *
     * @return the request number (> 0), or -1 when param cannot be read
     */
    public synchronized int HQSubscribe(int owner, int receiver, int flag, String param) {
        List<String[]> contracts = parseContracts(param);
        if (contracts == null) {
            return -1;
        }
        int requestNo = ++mRequestNo;
        Set<String> subscribed = mSubscriptions.get(owner);
        if (subscribed == null) {
            subscribed = new HashSet<>();
            mSubscriptions.put(owner, subscribed);
        }
        JSONArray pushed = new JSONArray();
        for (String[] c : contracts) {
            int market = toInt(c[0]);
            if (market < 0) {
                continue;
            }
            subscribed.add(key(market, c[1]));
            JSONObject quote = mQuotes.get(key(market, c[1]));
            if (quote == null) {
                continue;
            }
            PbStockRecord record = buildRecord(market, c[1], quote);
            if (PbDataTools.isStockQiQuan(market)) {
                PbHQDataManager.getInstance().getHQData_QQ().addRecord(record, true);
            } else if (PbDataTools.isStockQHQiQuan(market, record.GroupFlag)) {
                PbHQDataManager.getInstance().getHQData_QHQQ().addRecord(record, true);
            } else {
                PbHQDataManager.getInstance().getHQData_Other().addRecord(record, true);
            }
            JSONObject row = new JSONObject();
            row.put("2", String.valueOf(market));
            row.put("3", c[1]);
            row.put("5", String.valueOf(record.NowPrice));
            pushed.add(row);
        }
        if (!pushed.isEmpty()) {
            JSONObject jData = new JSONObject();
            jData.put("data", pushed);
            Bundle b = baseBundle(owner, receiver);
            b.putInt("functionNO", FUNC_QUOTE_PUSH);
            b.putInt("requestNO", requestNo);
            b.putSerializable("jData", jData);
            deliverToTopPage(MSG_PUSH, b);
        }
        return requestNo;
    }

    /**
     * Ends the subscriptions of page nowPageId (the owner given to HQSubscribe) for the contracts
     * in stockList (same form as HQSubscribe's param; its first pageSize entries when pageSize > 0).
     * An empty stockList ends that page's subscriptions of market markeId (of every market when
     * markeId < 0).
     *
     * @return the number of subscriptions ended
     */
    public synchronized int HQUnSubscribe(int markeId, int nowPageId, int pageSize, String stockList) {
        Set<String> subscribed = mSubscriptions.get(nowPageId);
        if (subscribed == null) {
            return 0;
        }
        int before = subscribed.size();
        List<String[]> contracts = (stockList == null || stockList.isEmpty()) ? null : parseContracts(stockList);
        if (contracts == null || contracts.isEmpty()) {
            List<String> drop = new ArrayList<>();
            for (String k : subscribed) {
                if (markeId < 0 || k.startsWith(markeId + "|")) {
                    drop.add(k);
                }
            }
            subscribed.removeAll(drop);
        } else {
            int n = pageSize > 0 ? Math.min(pageSize, contracts.size()) : contracts.size();
            for (int i = 0; i < n; i++) {
                subscribed.remove(key(toInt(contracts.get(i)[0]), contracts.get(i)[1]));
            }
        }
        return before - subscribed.size();
    }

    /** [market, code] pairs of {"1":[{"2":market,"3":code}]} (elements may also be JSON text). */
    private static List<String[]> parseContracts(String param) {
        Object parsed;
        try {
            parsed = JSONValue.parse(param);
        } catch (Exception e) {
            return null;
        }
        if (!(parsed instanceof JSONObject)) {
            return null;
        }
        Object list = ((JSONObject) parsed).get("1");
        if (list instanceof String) {
            list = JSONValue.parse((String) list);
        }
        List<String[]> out = new ArrayList<>();
        if (!(list instanceof JSONArray)) {
            return out;
        }
        for (Object o : (JSONArray) list) {
            if (o instanceof String) {
                o = JSONValue.parse((String) o);
            }
            if (!(o instanceof JSONObject)) {
                continue;
            }
            JSONObject c = (JSONObject) o;
            String market = c.getAsString("2");
            String code = c.getAsString("3");
            if (market != null && code != null) {
                out.add(new String[]{market, code});
            }
        }
        return out;
    }

    /** A full record: the name table row, the market's group info and the quote. */
    private PbStockRecord buildRecord(int market, String code, JSONObject quote) {
        PbStockRecord r = new PbStockRecord();
        r.MarketID = (short) market;
        r.ContractID = code;
        PbNameTable table = mNameTables.get(market);
        PbNameTableItem item = new PbNameTableItem();
        if (table != null && table.getItemData(item, market, code)) {
            r.ContractName = item.ContractName;
            r.ExchContractID = item.ExchContractID;
            r.GroupCode = item.GroupCode;
            r.GroupFlag = item.GroupFlag;
            r.GroupOffset = item.GroupOffset;
            r.PriceDecimal = item.PriceDecimal;
            r.PriceRate = item.PriceRate;
            r.VolUnit = item.VolUnit;
            r.Multiplier = item.Multiplier;
        }
        for (Object o : (JSONArray) mMarketData.get("Markets")) {
            JSONObject m = (JSONObject) o;
            if (num(m, "MarketID").intValue() != market) {
                continue;
            }
            r.MarketCode = str(m, "Code");
            Object groups = m.get("Groups");
            if (groups instanceof JSONArray) {
                for (Object g : (JSONArray) groups) {
                    JSONObject grp = (JSONObject) g;
                    if (num(grp, "Offset").intValue() == r.GroupOffset) {
                        r.TradeFields = num(grp, "TradeFields").intValue();
                        copyTimes(r.Start, grp.get("Start"));
                        copyTimes(r.End, grp.get("End"));
                        r.GroupFlag = num(grp, "Flag").shortValue();
                    }
                }
            }
        }
        r.NowPrice = num(quote, "NowPrice").doubleValue();
        r.PreClose = num(quote, "PreClose").doubleValue();
        r.OpenPrice = num(quote, "OpenPrice").doubleValue();
        r.HighPrice = num(quote, "HighPrice").doubleValue();
        r.LowPrice = num(quote, "LowPrice").doubleValue();
        r.BuyPrice = num(quote, "BuyPrice").doubleValue();
        r.SellPrice = num(quote, "SellPrice").doubleValue();
        r.Volume = num(quote, "Volume").longValue();
        Object option = quote.get("Option");
        if (option instanceof JSONObject) {
            JSONObject op = (JSONObject) option;
            r.OptionRecord = new PbStockRecord.PbOptionRecord();
            r.OptionRecord.StrikeDate = str(op, "StrikeDate");
            r.OptionRecord.StrikePrice = num(op, "StrikePrice").doubleValue();
            r.OptionRecord.StrikeUnit = num(op, "StrikeUnit").intValue();
        }
        return r;
    }

    private static void copyTimes(int[] dst, Object src) {
        if (!(src instanceof JSONArray)) {
            return;
        }
        JSONArray a = (JSONArray) src;
        for (int i = 0; i < dst.length && i < a.size(); i++) {
            dst[i] = ((Number) a.get(i)).intValue();
        }
    }

    // ---------------------------------------------------------------- messages

    private static Bundle baseBundle(int owner, int receiver) {
        Bundle b = new Bundle();
        b.putInt("moduleId", MODULE_ID);
        b.putInt("owner", owner);
        b.putInt("recver", receiver);
        b.putInt("reservId", 0);
        b.putLong("errorCode", 0L);
        return b;
    }

    private void sendStatus(int status, int owner) {
        Bundle b = baseBundle(owner, -1);
        b.putInt("status", status);
        JSONObject jData = new JSONObject();
        jData.put("Status", String.valueOf(status));
        b.putSerializable("jData", jData);
        deliverToTopPage(MSG_STATUS, b);
    }

    /**
     * The target handler is looked up when the main looper runs the delivery, so a page that comes
     * back on top in the meantime (e.g. after a chooser page closes) gets the message.
     */
    private static void deliverToTopPage(final int what, final Bundle data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PbUIManager ui = PbUIManager.getInstance();
                PbUIListener listener = ui.getUIListener(ui.getTopPageId());
                Handler h = listener == null ? null : listener.getHandler();
                if (h == null) {
                    PbLog.d(TAG, "no handler on top page for message " + what);
                    return;
                }
                Message msg = h.obtainMessage(what);
                msg.setData(data);
                msg.sendToTarget();
            }
        });
    }
}

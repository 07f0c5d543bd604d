// Stand-in for the quote module (PbModuleHQ) and its quote server: server nodes, name tables, market info and quotes
// come from stubs/resources/hq_data.json; no socket is opened. Status and push messages go to the top page's handler.
package com.galrero.hqunit;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galrero.commutils.fileutils.PbLog;
import com.galrero.uimanager.data.PbHQDataManager;
import com.galrero.uimanager.data.PbMarketBasicInfo;
import com.galrero.uimanager.data.PbMarketInfo;
import com.galrero.uimanager.data.PbStockRecord;
import com.galrero.uimanager.data.tools.PbDataTools;
import com.galrero.uimanager.uicontroll.PbUIListener;
import com.galrero.uimanager.uicontroll.PbUIManager;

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
 * Module 90000 messages: 1004 status (1 disconnected, 20 connected, 21 choosing the fastest server)
 * and 1002 quote push (functionNO 1, jData {"data":[{"2":market,"3":code,"5":latest}]}).
 */
public class PbHQService {

    private static final String TAG = "PbHQService";

    private static PbHQService mInstance;

    private final JSONArray mServers;
    private final JSONObject mMarketData = new JSONObject();
    private final Map<Integer, PbNameTable> mNameTables = new HashMap<>();
    private final Map<String, JSONObject> mQuotes = new HashMap<>();
    /** owner -> subscribed "market|code" */
    private final Map<Integer, Set<String>> mSubscriptions = new HashMap<>();

    /** -1: choose the fastest online node */
    private int mSpecificServer = -1;
    /** connected node, -1 when disconnected */
    private int mConnectedServer;
    private int mRequestNo = 0;

    public static synchronized PbHQService getInstance() {
        if (mInstance == null) {
            mInstance = new PbHQService();
        }
        return mInstance;
    }

    private PbHQService() {
        JSONObject data = new JSONObject();
        try (InputStream in = PbHQService.class.getClassLoader().getResourceAsStream("hq_data.json")) {
            data = (JSONObject) JSONValue.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            PbLog.e(TAG, "cannot read hq_data.json: " + e);
        }
        mServers = data.get("Servers") instanceof JSONArray ? (JSONArray) data.get("Servers") : new JSONArray();
        mMarketData.put("MarketKindScheme", data.get("MarketKindScheme"));
        mMarketData.put("Markets", data.get("Markets"));
        if (data.get("NameTables") instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) data.get("NameTables")).entrySet()) {
                short market = Short.parseShort(e.getKey());
                PbNameTable table = new PbNameTable(market);
                for (Object o : (JSONArray) e.getValue()) {
                    JSONObject j = (JSONObject) o;
                    PbNameTableItem item = new PbNameTableItem();
                    item.MarketID = market;
                    item.ContractID = j.getAsString("ContractID");
                    item.ContractName = j.getAsString("ContractName");
                    item.ExchContractID = j.getAsString("ExchContractID");
                    item.GroupCode = j.getAsString("GroupCode");
                    item.GroupFlag = num(j, "GroupFlag").shortValue();
                    item.GroupOffset = num(j, "GroupOffset").shortValue();
                    item.PriceDecimal = num(j, "PriceDecimal").intValue();
                    item.PriceRate = num(j, "PriceRate").intValue();
                    item.VolUnit = num(j, "VolUnit").intValue();
                    item.Multiplier = num(j, "Multiplier").intValue();
                    table.addItem(item);
                }
                mNameTables.put((int) market, table);
            }
        }
        if (data.get("Quotes") instanceof JSONArray) {
            for (Object o : (JSONArray) data.get("Quotes")) {
                JSONObject q = (JSONObject) o;
                mQuotes.put(num(q, "MarketID").intValue() + "|" + q.getAsString("ContractID"), q);
            }
        }
        // connected on load, to the automatically chosen node
        mConnectedServer = chooseFastestServer();
    }

    private static Number num(JSONObject o, String k) {
        Object v = o.get(k);
        return v instanceof Number ? (Number) v : 0;
    }

    private int chooseFastestServer() {
        int best = -1;
        long bestDelay = Long.MAX_VALUE;
        for (int i = 0; i < mServers.size(); i++) {
            JSONObject node = (JSONObject) mServers.get(i);
            if (Boolean.TRUE.equals(node.get("Online")) && num(node, "Delay").longValue() < bestDelay) {
                bestDelay = num(node, "Delay").longValue();
                best = i;
            }
        }
        return best;
    }

    /** Node index for the next HQReConnect, -1 = automatic. */
    public synchronized void setSpecficServer(int index) {
        mSpecificServer = index < 0 ? -1 : index;
    }

    /**
     * Reports status 21 first when automatic, then 20 when the node is online, else 1.
     *
     * @return 0, or -1 when the chosen index is not a node
     */
    public synchronized int HQReConnect(int owner) {
        if (mSpecificServer >= mServers.size()) {
            return -1;
        }
        if (mSpecificServer < 0) {
            sendStatus(21, owner);
            mConnectedServer = chooseFastestServer();
        } else {
            JSONObject node = (JSONObject) mServers.get(mSpecificServer);
            mConnectedServer = Boolean.TRUE.equals(node.get("Online")) ? mSpecificServer : -1;
        }
        sendStatus(mConnectedServer >= 0 ? 20 : 1, owner);
        return 0;
    }

    /**
     * Two-pass read of {"ConnectedIP":ip,"NodeName":"A,B"}: returns the text's byte length and
     * copies it (0-terminated) only into a buf with room for both.
     */
    public synchronized int HQGetConnectionServerInfo(byte[] buf, int len) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < mServers.size(); i++) {
            names.append(i > 0 ? "," : "").append(((JSONObject) mServers.get(i)).getAsString("NodeName"));
        }
        JSONObject info = new JSONObject();
        info.put("ConnectedIP", mConnectedServer >= 0 ? ((JSONObject) mServers.get(mConnectedServer)).getAsString("IP") : "");
        info.put("NodeName", names.toString());
        byte[] bytes = info.toJSONString().getBytes(StandardCharsets.UTF_8);
        if (buf != null && Math.min(len, buf.length) > bytes.length) {
            System.arraycopy(bytes, 0, buf, 0, bytes.length);
            buf[bytes.length] = 0;
        }
        return bytes.length;
    }

    /**
     * {"MarketKindScheme":{...},"Markets":[...]} for PbHQDataManager. This and HQGetNameTable read data fixed at load,
     * unlocked: PbHQDataManager calls them holding its own lock, which HQSubscribe takes while holding this one.
     */
    public String HQGetMarketInfo() {
        return mMarketData.toJSONString();
    }

    public PbNameTable HQGetNameTable(int market) {
        return mNameTables.get(market);
    }

    /**
     * Subscribes {"1":[{"2":market,"3":code},...]}: each known quote goes into the quote cache of its
     * market kind, then one 1002 push lists them.
     *
     * @return the request number, or -1 when param cannot be read
     */
    public synchronized int HQSubscribe(int owner, int receiver, int flag, String param) {
        List<String[]> contracts = parseContracts(param);
        if (contracts == null) {
            return -1;
        }
        Set<String> subscribed = mSubscriptions.computeIfAbsent(owner, k -> new HashSet<>());
        JSONArray pushed = new JSONArray();
        for (String[] c : contracts) {
            subscribed.add(c[0] + "|" + c[1]);
            JSONObject quote = mQuotes.get(c[0] + "|" + c[1]);
            if (quote == null) {
                continue;
            }
            PbStockRecord r = buildRecord(Short.parseShort(c[0]), c[1], quote);
            PbHQDataManager dm = PbHQDataManager.getInstance();
            (PbDataTools.isStockQiQuan(r.MarketID) ? dm.getHQData_QQ()
                    : PbDataTools.isStockQHQiQuan(r.MarketID, r.GroupFlag) ? dm.getHQData_QHQQ()
                    : dm.getHQData_Other()).addRecord(r, true);
            JSONObject row = new JSONObject();
            row.put("2", c[0]);
            row.put("3", c[1]);
            row.put("5", String.valueOf(r.NowPrice));
            pushed.add(row);
        }
        int requestNo = ++mRequestNo;
        if (!pushed.isEmpty()) {
            JSONObject jData = new JSONObject();
            jData.put("data", pushed);
            Bundle b = bundle(owner, receiver);
            b.putInt("functionNO", 1);
            b.putInt("requestNO", requestNo);
            b.putSerializable("jData", jData);
            deliverToTopPage(1002, b);
        }
        return requestNo;
    }

    /**
     * Ends page nowPageId's (HQSubscribe's owner) subscriptions of the first pageSize (all when <= 0)
     * contracts of stockList, or, when stockList is empty, of market marketId (every market when < 0).
     *
     * @return the number ended
     */
    public synchronized int HQUnSubscribe(int marketId, int nowPageId, int pageSize, String stockList) {
        Set<String> subscribed = mSubscriptions.get(nowPageId);
        if (subscribed == null) {
            return 0;
        }
        int before = subscribed.size();
        List<String[]> contracts = stockList == null || stockList.isEmpty() ? null : parseContracts(stockList);
        if (contracts == null || contracts.isEmpty()) {
            subscribed.removeIf(k -> marketId < 0 || k.startsWith(marketId + "|"));
        } else {
            int n = pageSize > 0 ? Math.min(pageSize, contracts.size()) : contracts.size();
            for (int i = 0; i < n; i++) {
                subscribed.remove(contracts.get(i)[0] + "|" + contracts.get(i)[1]);
            }
        }
        return before - subscribed.size();
    }

    /** [market, code] pairs, or null when param is not such an object. */
    private static List<String[]> parseContracts(String param) {
        Object parsed = param == null ? null : JSONValue.parse(param);
        if (!(parsed instanceof JSONObject)) {
            return null;
        }
        List<String[]> out = new ArrayList<>();
        Object list = ((JSONObject) parsed).get("1");
        if (list instanceof JSONArray) {
            for (Object o : (JSONArray) list) {
                if (o instanceof JSONObject) {
                    String market = ((JSONObject) o).getAsString("2");
                    String code = ((JSONObject) o).getAsString("3");
                    if (market != null && market.matches("\\d+") && code != null) {
                        out.add(new String[]{market, code});
                    }
                }
            }
        }
        return out;
    }

    /** The name table row, the market's group and the quote. */
    private PbStockRecord buildRecord(short market, String code, JSONObject quote) {
        PbStockRecord r = new PbStockRecord();
        r.MarketID = market;
        r.ContractID = code;
        PbNameTableItem item = new PbNameTableItem();
        PbNameTable table = mNameTables.get((int) market);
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
        PbMarketInfo info = PbHQDataManager.getInstance().getMarketInfo();
        PbMarketBasicInfo basic = info.getItemByMarket(market);
        if (basic != null) {
            r.MarketCode = basic.Code;
        }
        PbMarketBasicInfo.PbMarketGroupInfo group = info.searchMarketGroupInfo(market, null, r.GroupOffset);
        if (group != null) {
            r.TradeFields = group.TradeFields;
            r.Start = group.Start.clone();
            r.End = group.End.clone();
            r.GroupFlag = group.Flag;
        }
        r.NowPrice = num(quote, "NowPrice").doubleValue();
        r.PreClose = num(quote, "PreClose").doubleValue();
        r.OpenPrice = num(quote, "OpenPrice").doubleValue();
        r.HighPrice = num(quote, "HighPrice").doubleValue();
        r.LowPrice = num(quote, "LowPrice").doubleValue();
        r.BuyPrice = num(quote, "BuyPrice").doubleValue();
        r.SellPrice = num(quote, "SellPrice").doubleValue();
        r.Volume = num(quote, "Volume").longValue();
        if (quote.get("Option") instanceof JSONObject) {
            JSONObject op = (JSONObject) quote.get("Option");
            r.OptionRecord = new PbStockRecord.PbOptionRecord();
            r.OptionRecord.StrikeDate = op.getAsString("StrikeDate");
            r.OptionRecord.StrikePrice = num(op, "StrikePrice").doubleValue();
            r.OptionRecord.StrikeUnit = num(op, "StrikeUnit").intValue();
        }
        return r;
    }

    private static Bundle bundle(int owner, int receiver) {
        Bundle b = new Bundle();
        b.putInt("moduleId", 90000);
        b.putInt("owner", owner);
        b.putInt("recver", receiver);
        b.putLong("errorCode", 0L);
        return b;
    }

    private void sendStatus(int status, int owner) {
        Bundle b = bundle(owner, -1);
        b.putInt("status", status);
        deliverToTopPage(1004, b);
    }

    /** The handler is looked up when the main looper delivers, so the page then on top gets it. */
    private static void deliverToTopPage(final int what, final Bundle data) {
        new Handler(Looper.getMainLooper()).post(() -> {
            PbUIListener listener = PbUIManager.getInstance().getUIListener(PbUIManager.getInstance().getTopPageId());
            Handler h = listener == null ? null : listener.getHandler();
            if (h == null) {
                PbLog.d(TAG, "no handler on the top page for " + what);
                return;
            }
            Message msg = h.obtainMessage(what);
            msg.setData(data);
            msg.sendToTarget();
        });
    }
}

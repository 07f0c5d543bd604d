package com.galrero.uimanager.data;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galrero.commutils.platModule.PbModuleObject;
import com.galrero.commutils.strbuf.PbSTD;
import com.galrero.platform.PbPlatMainController;
import com.galrero.tradespeedunit.PbTradeSpeedService;
import com.galrero.tradeunit.PbTradeService;
import com.galrero.uimanager.uicontroll.PbUIManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * 交易数据管理: one PbUser and one PbTradeData per logged-in cid, the current cid, and every request to the trade
 * module ("PbModuleTrade"; a cid of -1 means the current one). The module's messages reach this class first on the
 * main looper: they update the cid's PbTradeData, then go to the handler last given to setHandler.
 */
public class PbJYDataManager {

    private static PbJYDataManager mInstance;
    /** owner of the queries wtSynFlash makes for the caches alone */
    private static final int CACHE_OWNER = -6000;

    /** request number of the last 6107 (行权指派) query, -1 when none */
    public int mXQZPRequestCode = -1;
    /** set by a successful login; the logout paths clear it */
    public boolean mIsNeedLoginRefresh = false;

    private final Map<Integer, PbUser> mUsers = new HashMap<>();
    private final Map<Integer, PbTradeData> mTradeDatas = new HashMap<>();
    private volatile int mCurrentCid = -1;
    private Handler mHandler;
    private final Handler mModuleHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onModuleMessage(msg);
        }
    };
    private PbTradeService mTradeService;

    public static synchronized PbJYDataManager getInstance() {
        if (mInstance == null) {
            mInstance = new PbJYDataManager();
        }
        return mInstance;
    }

    private synchronized PbTradeService service() {
        if (mTradeService == null) {
            PbModuleObject module = new PbModuleObject();
            PbPlatMainController.getInstance().queryModule("PbModuleTrade", 0, module);
            mTradeService = (PbTradeService) module.mModuleObj;
            mTradeService.setMessageHandler(mModuleHandler);
        }
        return mTradeService;
    }

    public synchronized void setHandler(Handler handler) {
        mHandler = handler;
    }

    public int getCurrentCid() {
        return mCurrentCid;
    }

    public void clearCurrentCid() {
        mCurrentCid = -1;
    }

    public synchronized PbUser getCurrentUser() {
        return mUsers.get(mCurrentCid);
    }

    public synchronized PbUser getUserByCid(int cid) {
        return mUsers.get(cid);
    }

    /** "" when the cid has no user */
    public synchronized String getLoginTypeByCid(int cid) {
        PbUser user = mUsers.get(cid);
        return user == null ? "" : user.getLoginType();
    }

    /** null when no account is current */
    public synchronized PbTradeData getCurrentTradeData() {
        return mTradeDatas.get(mCurrentCid);
    }

    /** null when the cid has no trade data */
    public synchronized PbTradeData getCurrentTradeData(int cid) {
        return mTradeDatas.get(cid);
    }

    /** {"Count":n,"Accinfo":[{"CID","ServiceIP","Port"}]} of the logged-in cids */
    public String getLoginList() {
        return service().WTGetLoginList();
    }

    /**
     * Logs in through the first trade server node of the login type in the trade-speed data; the outcome comes as a
     * 1000 reply of 6011 ("1" result, "2" message, errorCode < 0 on failure).
     *
     * @return the new cid, or -2 when the login type has no node
     */
    public int Request_Login(String loginType, String account, String password, int owner, int recver) {
        PbModuleObject module = new PbModuleObject();
        PbPlatMainController.getInstance().queryModule("PbModuleTradeSpeed", 0, module);
        PbTradeSpeedService speed = (PbTradeSpeedService) module.mModuleObj;
        byte[] buf = new byte[speed.TSP_GetServerFromFile(0, null) + 1];
        speed.TSP_GetServerFromFile(buf.length, buf);
        Object all = JSONValue.parse(new String(buf, 0, buf.length - 1, StandardCharsets.UTF_8));
        Object type = all instanceof JSONObject ? ((JSONObject) all).get("LoginType_" + loginType) : null;
        Object node = type instanceof JSONObject ? ((JSONObject) type).get("Node1") : null;
        if (!(node instanceof JSONObject)) {
            return -2;
        }
        String nodeName = ((JSONObject) node).getAsString("NodeName");
        String ip = ((JSONObject) node).getAsString("ServiceIP");
        String port = ((JSONObject) node).getAsString("Port");
        PbTradeService service = service();
        // held across the call, so a reply handled before this returns still finds the cid's user
        synchronized (this) {
            int cid = service.WTLogin(loginType, account, password, nodeName, ip, port, owner, recver);
            PbUser user = new PbUser(cid, loginType);
            user.setTradeServerName(nodeName);
            user.setTradeServerIP(ip + ":" + port);
            mUsers.put(cid, user);
            mTradeDatas.put(cid, new PbTradeData(cid));
            return cid;
        }
    }

    public void logoutAccount(int cid) {
        service().WTLogout(cid);
        synchronized (this) {
            PbTradeData data = mTradeDatas.remove(cid);
            if (data != null) {
                data.mTradeLoginFlag = false;
            }
            mUsers.remove(cid);
        }
    }

    /** 当日委托 */
    public int Request_DRWT(int cid, int owner, int recver) {
        return request(cid, 6019, owner, recver, new JSONObject());
    }

    /** 资金 */
    public int Request_Money(int cid, int owner, int recver) {
        return request(cid, 6012, owner, recver, new JSONObject());
    }

    /** 持仓, of one market / contract when given */
    public int Request_HoldStock(int cid, int owner, int recver, String market, String code) {
        JSONObject p = new JSONObject();
        p.put("54", market);
        p.put("63", code);
        return request(cid, 6014, owner, recver, p);
    }

    /** 委托 (6021): buy/sell "0"/"1", open/close "0"/"1", covered "1", market-price type ("" or "0" = limit) */
    public int Request_WT(int cid, int owner, int recver, String market, String code, String mmlb, String kpbz,
                          String wtsl, String price, String gdzh, String xwh, String bdFlag, String sjType) {
        return request(cid, 6021, owner, recver, fields(new String[]{"54", "63", "112", "117", "130", "129", "52", "161", "125", "127"},
                market, code, mmlb, kpbz, wtsl, price, gdzh, xwh, bdFlag, sjType));
    }

    /** 撤单 (6022) of order wtbh */
    public int Request_WTCD(int cid, int owner, int recver, String wtbh, String wtshj, String gdzh, String market,
                            String code, String xwh, String xdxw, String kzzd) {
        return request(cid, 6022, owner, recver, fields(new String[]{"65", "160", "52", "54", "63", "161", "162", "44"},
                wtbh, wtshj, gdzh, market, code, xwh, xdxw, kzzd));
    }

    /** Any query by function number (param: JSON object text, may be empty) */
    public int Request_ListQuery(int functionNO, int owner, int recver, int cid, String param) {
        Object p = param == null || param.isEmpty() ? null : JSONValue.parse(param);
        int requestNO = request(cid, functionNO, owner, recver, p instanceof JSONObject ? (JSONObject) p : new JSONObject());
        if (functionNO == 6107) {
            mXQZPRequestCode = requestNO;
        }
        return requestNO;
    }

    private static JSONObject fields(String[] keys, String... values) {
        JSONObject p = new JSONObject();
        for (int i = 0; i < keys.length; i++) {
            p.put(keys[i], values[i] == null ? "" : values[i]);
        }
        return p;
    }

    private int request(int cid, int functionNO, int owner, int recver, JSONObject param) {
        return service().WTRequest(cid < 0 ? mCurrentCid : cid, functionNO, owner, recver, param.toJSONString());
    }

    /**
     * 同步刷新 of the current account: money, positions and deals are queried for the caches alone (their replies go
     * to no page), then the module answers 6019 with the returned request number and pushes 6020 and 6016 (to the
     * page on top).
     */
    public int wtSynFlash() {
        for (int functionNO : new int[]{6012, 6014, 6013}) {
            service().WTRequest(mCurrentCid, functionNO, CACHE_OWNER, CACHE_OWNER, "{}");
        }
        int owner = PbUIManager.getInstance().getTopPageId();
        return service().WTSynFlash(mCurrentCid, owner, owner);
    }

    /** 增量查询 {"3": functionNO}: the changes since the last query come as a push of that number */
    public int tradeIncreaseQuery(String json) {
        Object p = JSONValue.parse(json);
        return service().WTIncreaseQuery(mCurrentCid, p instanceof JSONObject ? PbSTD.StringToInt(((JSONObject) p).getAsString("3")) : 0);
    }

    /** Returns at once: -38 invalid cid, another negative while down (response holds the text), else >= 0 and a 6011 reply follows. */
    public int reconnectConnect(int owner, int recver, int cid, byte[] response) {
        return service().WTReconnect(owner, recver, cid, response);
    }

    /** requestId while the connection is fine, -38 for an invalid cid, another negative while it is down */
    public int WTCheckTradeAccountActive(int requestId, int cid) {
        return service().WTCheckTradeAccountActive(requestId, cid);
    }

    private void onModuleMessage(Message msg) {
        Bundle bundle = msg.getData();
        updateTradeData(msg.what, bundle);
        Handler target;
        synchronized (this) {
            target = mHandler;
        }
        if (target == null || bundle.getInt("owner") == CACHE_OWNER) {
            return;
        }
        Message out = Message.obtain(target, msg.what);
        out.setData(new Bundle(bundle));
        if (target.getLooper() == Looper.myLooper()) {
            target.dispatchMessage(out);
        } else {
            target.sendMessage(out);
        }
    }

    /** Updates the cid's trade data from one module message, before any page sees it. */
    private void updateTradeData(int what, Bundle bundle) {
        int cid = bundle.getInt("reservId");
        int functionNO = bundle.getInt("functionNO");
        long errorCode = bundle.getLong("errorCode");
        JSONObject jData = (JSONObject) bundle.getSerializable("jData");
        PbTradeData data = getCurrentTradeData(cid);
        if (data == null || jData == null) {
            return;
        }
        if (what == 1000 && functionNO == 6011) {
            onLoginReply(cid, data, errorCode, jData);
        }
        if ((what != 1000 && what != 1002) || errorCode < 0) {
            return;
        }
        JSONArray rows = (JSONArray) jData.get("data");
        switch (functionNO) {
            case 6019:
                data.setDRWT(jData);
                break;
            case 6012:
                data.setMoney(jData);
                break;
            case 6014:
                data.setHoldStock(jData);
                break;
            case 6013:
                data.setDRCJ(jData);
                break;
            case 6020:
            case 56005:
                data.mergeOrders(rows);
                break;
            case 6016:
            case 56004:
                data.mergeDeals(rows);
                break;
        }
    }

    private void onLoginReply(int cid, PbTradeData data, long errorCode, JSONObject jData) {
        if (data.mTradeLoginFlag) {
            return; // a reconnect step
        }
        if (errorCode < 0 || PbSTD.StringToInt(jData.getAsString("1")) < 0) {
            synchronized (this) {
                mTradeDatas.remove(cid);
                mUsers.remove(cid);
            }
            return;
        }
        data.mTradeLoginFlag = true;
        JSONObject info = (JSONObject) ((JSONArray) jData.get("data")).get(0);
        getUserByCid(cid).setIncreQueryFlag(info.getAsString("IncreQueryFlag"));
        data.m_wtIntervalTime = PbSTD.StringToInt(info.getAsString("WTInterval"));
        mCurrentCid = cid;
        mIsNeedLoginRefresh = true;
    }
}

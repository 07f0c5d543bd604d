package com.galrero.uimanager.data;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galrero.commutils.fileutils.PbLog;
import com.galrero.commutils.platModule.PbModuleObject;
import com.galrero.commutils.strbuf.PbSTD;
import com.galrero.platform.PbPlatMainController;
import com.galrero.tradespeedunit.PbTradeSpeedService;
import com.galrero.tradeunit.PbTradeService;
import com.galrero.uimanager.uicontroll.PbUIManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * 交易数据管理: the logged-in trade accounts (one PbUser and one PbTradeData per cid), the current
 * cid, and every request to the trade module ("PbModuleTrade"). The module's messages (module
 * 90002) come here first on the main looper: the cid's PbTradeData is updated from them, then
 * they go on to the handler last given to setHandler.
 */
public class PbJYDataManager {
    private static final String TAG = "PbJYDataManager";

    public static final int MODULE_TRADE = 90002;

    /** 功能号 */
    public static final int FUNC_LOGIN = 6011;
    public static final int FUNC_MONEY = 6012;
    public static final int FUNC_DEALS = 6013;
    public static final int FUNC_HOLDSTOCK = 6014;
    public static final int FUNC_DEALS_PUSH = 6016;
    public static final int FUNC_ORDERS = 6019;
    public static final int FUNC_ORDERS_PUSH = 6020;
    public static final int FUNC_WT = 6021;
    public static final int FUNC_WTCD = 6022;
    public static final int FUNC_XQZP = 6107;
    public static final int PUSH_DEAL = 56004;
    public static final int PUSH_ORDER = 56005;

    private static PbJYDataManager mInstance;

    /** 请求行权指派时的请求号 (matched by PbHandler on the 6107 reply), -1 when none */
    public int mXQZPRequestCode = -1;
    /** set by a successful login; the logout paths clear it */
    public boolean mIsNeedLoginRefresh = false;

    private final Map<Integer, PbUser> mUsers = new LinkedHashMap<>();
    private final Map<Integer, PbTradeData> mTradeDatas = new HashMap<>();
    private volatile int mCurrentCid = -1;
    private Handler mHandler;
    private final Handler mModuleHandler;
    private PbTradeService mTradeService;

    private PbJYDataManager() {
        mModuleHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onModuleMessage(msg);
            }
        };
    }

    public static synchronized PbJYDataManager getInstance() {
        if (mInstance == null) {
            mInstance = new PbJYDataManager();
        }
        return mInstance;
    }

    private synchronized PbTradeService getTradeService() {
        if (mTradeService == null) {
            PbModuleObject module = new PbModuleObject();
            PbPlatMainController.getInstance().queryModule("PbModuleTrade", 0, module);
            mTradeService = (PbTradeService) module.mModuleObj;
            if (mTradeService != null) {
                mTradeService.setMessageHandler(mModuleHandler);
            }
        }
        return mTradeService;
    }

    /** The handler trade messages go to after the caches are updated. */
    public synchronized void setHandler(Handler handler) {
        mHandler = handler;
    }

    // ---------------- users and cids ----------------

    public int getCurrentCid() {
        return mCurrentCid;
    }

    public void clearCurrentCid() {
        mCurrentCid = -1;
    }

    /** Makes a logged-in cid the current account (false when the cid is not logged in). */
    public synchronized boolean setCurrentCid(int cid) {
        PbTradeData data = mTradeDatas.get(cid);
        if (data == null || !data.mTradeLoginFlag) {
            return false;
        }
        mCurrentCid = cid;
        return true;
    }

    public synchronized PbUser getCurrentUser() {
        return mUsers.get(mCurrentCid);
    }

    public synchronized PbUser getUserByCid(int cid) {
        return mUsers.get(cid);
    }

    /** The login type of the cid's account, "" when the cid has no user. */
    public synchronized String getLoginTypeByCid(int cid) {
        PbUser user = mUsers.get(cid);
        return user == null ? "" : user.getLoginType();
    }

    /** Trade data of the current account, null when none is current. */
    public synchronized PbTradeData getCurrentTradeData() {
        return mTradeDatas.get(mCurrentCid);
    }

    /** Trade data of the cid, null when the cid has none. */
    public synchronized PbTradeData getCurrentTradeData(int cid) {
        return mTradeDatas.get(cid);
    }

    private int resolveCid(int cid) {
        return cid < 0 ? mCurrentCid : cid;
    }

    /**
     * {"Count":n,"Accinfo":[{"CID":cid,"ServiceIP":ip,"Port":port}]} of every logged-in cid, from
     * the trade module.
     */
    public String getLoginList() {
        PbTradeService service = getTradeService();
        if (service == null) {
            return "";
        }
        return service.WTGetLoginList();
    }

    // ---------------- login / logout ----------------

    /**
     * Logs in through the first trade server node of the login type in the trade-speed data. The
     * outcome comes as a 1000 reply of module 90002 with functionNO 6011 ("1" result, "2" message,
     * errorCode < 0 on failure).
     *
     * @return the new cid, or negative (-1 no trade module, -2 no server node for the login type)
     */
    public int Request_Login(String loginType, String account, String password, int owner, int recver) {
        PbTradeService service = getTradeService();
        if (service == null) {
            return -1;
        }
        JSONObject node = getFirstTradeNode(loginType);
        if (node == null) {
            PbLog.e(TAG, "Request_Login: no trade server node for login type " + loginType);
            return -2;
        }
        String nodeName = node.getAsString("NodeName");
        String ip = node.getAsString("ServiceIP");
        String port = node.getAsString("Port");
        // Held across the call so that the reply, which may be handled on the main looper before
        // this returns when called from another thread, finds the cid's user and trade data.
        synchronized (this) {
            int cid = service.WTLogin(loginType, account, password, nodeName, ip, port, owner, recver);
            if (cid < 0) {
                return cid;
            }
            PbUser user = new PbUser(cid, loginType, account);
            user.setTradeServerName(nodeName);
            user.setTradeServerIP(ip + ":" + port);
            mUsers.put(cid, user);
            mTradeDatas.put(cid, new PbTradeData(cid));
            return cid;
        }
    }

    /** The first node ("Node1") of LoginType_<type> in the trade-speed module's data, or null. */
    private JSONObject getFirstTradeNode(String loginType) {
        PbModuleObject module = new PbModuleObject();
        PbPlatMainController.getInstance().queryModule("PbModuleTradeSpeed", 0, module);
        if (!(module.mModuleObj instanceof PbTradeSpeedService)) {
            return null;
        }
        PbTradeSpeedService speed = (PbTradeSpeedService) module.mModuleObj;
        byte[] buf = new byte[1024];
        int len = speed.TSP_GetServerFromFile(buf.length, buf);
        if (len > 0) {
            buf = new byte[len + 1];
            speed.TSP_GetServerFromFile(buf.length, buf);
        }
        int end = 0;
        while (end < buf.length && buf[end] != 0) {
            end++;
        }
        if (end == 0) {
            return null;
        }
        Object parsed = JSONValue.parse(new String(buf, 0, end, java.nio.charset.StandardCharsets.UTF_8));
        if (!(parsed instanceof JSONObject)) {
            return null;
        }
        Object type = ((JSONObject) parsed).get("LoginType_" + loginType);
        if (!(type instanceof JSONObject)) {
            return null;
        }
        Object node = ((JSONObject) type).get("Node1");
        return node instanceof JSONObject ? (JSONObject) node : null;
    }

    /** Logs the cid out of the trade module and forgets its user and trade data. */
    public void logoutAccount(int cid) {
        PbTradeService service = getTradeService();
        if (service != null) {
            service.WTLogout(cid);
        }
        synchronized (this) {
            PbTradeData data = mTradeDatas.remove(cid);
            if (data != null) {
                data.mTradeLoginFlag = false;
            }
            mUsers.remove(cid);
        }
    }

    // ---------------- requests (cid -1 = the current account) ----------------

    /** 当日委托 (6019) */
    public int Request_DRWT(int cid, int owner, int recver) {
        return request(cid, FUNC_ORDERS, owner, recver, null);
    }

    /** 资金 (6012) */
    public int Request_Money(int cid, int owner, int recver) {
        return request(cid, FUNC_MONEY, owner, recver, null);
    }

    /** 持仓 (6014), optionally of one market / contract */
    public int Request_HoldStock(int cid, int owner, int recver, String market, String code) {
        JSONObject param = new JSONObject();
        if (market != null && !market.isEmpty()) {
            param.put("54", market);
        }
        if (code != null && !code.isEmpty()) {
            param.put("63", code);
        }
        return request(cid, FUNC_HOLDSTOCK, owner, recver, param);
    }

    /** 当日成交 (6013) */
    public int Request_DRCJ(int cid, int owner, int recver) {
        return request(cid, FUNC_DEALS, owner, recver, null);
    }

    /**
     * 委托下单 (6021): buy/sell "0"/"1", open/close "0"/"1", quantity, price, 股东账号, 席位号,
     * covered flag, market-price type ("" or "0" = limit).
     */
    public int Request_WT(int cid, int owner, int recver, String market, String code, String mmlb, String kpbz,
                          String wtsl, String price, String gdzh, String xwh, String bdFlag, String sjType) {
        JSONObject param = new JSONObject();
        param.put("54", nz(market));
        param.put("63", nz(code));
        param.put("112", nz(mmlb));
        param.put("117", nz(kpbz));
        param.put("130", nz(wtsl));
        param.put("129", nz(price));
        param.put("52", nz(gdzh));
        param.put("161", nz(xwh));
        param.put("125", nz(bdFlag));
        param.put("127", nz(sjType));
        return request(cid, FUNC_WT, owner, recver, param);
    }

    /** 撤单 (6022) of the order numbered wtbh */
    public int Request_WTCD(int cid, int owner, int recver, String wtbh, String wtshj, String gdzh, String market,
                            String code, String xwh, String xdxw, String kzzd) {
        JSONObject param = new JSONObject();
        param.put("65", nz(wtbh));
        param.put("160", nz(wtshj));
        param.put("52", nz(gdzh));
        param.put("54", nz(market));
        param.put("63", nz(code));
        param.put("161", nz(xwh));
        param.put("162", nz(xdxw));
        param.put("44", nz(kzzd));
        return request(cid, FUNC_WTCD, owner, recver, param);
    }

    /** Any list query by function number for the cid (param: a JSON object text, may be empty). */
    public int Request_ListQuery(int functionNO, int owner, int recver, int cid, String param) {
        JSONObject obj = null;
        if (param != null && !param.isEmpty()) {
            Object parsed = JSONValue.parse(param);
            if (parsed instanceof JSONObject) {
                obj = (JSONObject) parsed;
            }
        }
        int requestNO = request(cid, functionNO, owner, recver, obj);
        if (functionNO == FUNC_XQZP) {
            mXQZPRequestCode = requestNO;
        }
        return requestNO;
    }

    private int request(int cid, int functionNO, int owner, int recver, JSONObject param) {
        PbTradeService service = getTradeService();
        if (service == null) {
            return -1;
        }
        return service.WTRequest(resolveCid(cid), functionNO, owner, recver, param == null ? "" : param.toJSONString());
    }

    /**
     * 同步刷新: the module refreshes money, positions, deals and orders of the current account
     * (their pushes update every cache), answers 6019 with the returned request number and
     * pushes 6020 and 6016.
     */
    public int wtSynFlash() {
        PbTradeService service = getTradeService();
        if (service == null) {
            return -1;
        }
        // the reply goes to the page on top
        int owner = PbUIManager.getInstance().getTopPageId();
        return service.WTSynFlash(mCurrentCid, owner, owner);
    }

    /** 增量查询: {"3": functionNO}; the changes since the last query come as a push of that number. */
    public int tradeIncreaseQuery(String json) {
        PbTradeService service = getTradeService();
        if (service == null) {
            return -1;
        }
        Object parsed = JSONValue.parse(json == null ? "" : json);
        int functionNO = parsed instanceof JSONObject ? PbSTD.StringToInt(((JSONObject) parsed).getAsString("3")) : 0;
        return service.WTIncreaseQuery(mCurrentCid, functionNO);
    }

    /**
     * Reconnects the cid. Returns at once: -38 invalid cid, another negative when the server
     * cannot be reached (response then holds {"1","2"} text), else >= 0 and the outcome comes as a
     * 6011 reply whose "1" is the step code.
     */
    public int reconnectConnect(int owner, int recver, int cid, byte[] response) {
        PbTradeService service = getTradeService();
        if (service == null) {
            return -1;
        }
        return service.WTReconnect(owner, recver, cid, response);
    }

    /** requestId while the cid's connection is fine, -38 for an invalid cid, another negative while it is down. */
    public int WTCheckTradeAccountActive(int requestId, int cid) {
        PbTradeService service = getTradeService();
        if (service == null) {
            return -1;
        }
        return service.WTCheckTradeAccountActive(requestId, cid);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    // ---------------- module messages (main looper) ----------------

    private void onModuleMessage(Message msg) {
        Bundle bundle = msg.getData();
        if (bundle.getInt("moduleId") == MODULE_TRADE) {
            updateTradeData(msg.what, bundle);
        }
        Handler target;
        synchronized (this) {
            target = mHandler;
        }
        if (target == null) {
            return;
        }
        Message out = Message.obtain();
        out.what = msg.what;
        out.arg1 = msg.arg1;
        out.arg2 = msg.arg2;
        out.obj = msg.obj;
        out.setData(new Bundle(bundle));
        out.setTarget(target);
        if (target.getLooper() == Looper.myLooper()) {
            target.dispatchMessage(out);
        } else {
            target.sendMessage(out);
        }
    }

    /** Updates the cid's trade data from one module message, before any page sees it. */
    void updateTradeData(int what, Bundle bundle) {
        int cid = bundle.getInt("reservId");
        int functionNO = bundle.getInt("functionNO");
        long errorCode = bundle.getLong("errorCode");
        Object obj = bundle.getSerializable("jData");
        JSONObject jData = obj instanceof JSONObject ? (JSONObject) obj : null;
        PbTradeData data;
        synchronized (this) {
            data = mTradeDatas.get(cid);
        }
        if (data == null) {
            return;
        }
        if (what == 1000 && functionNO == FUNC_LOGIN) {
            onLoginReply(cid, data, errorCode, jData);
            return;
        }
        if ((what != 1000 && what != 1002) || errorCode < 0 || jData == null) {
            return;
        }
        JSONArray rows = jData.get("data") instanceof JSONArray ? (JSONArray) jData.get("data") : null;
        switch (functionNO) {
            case FUNC_ORDERS:
                data.setDRWT(jData);
                break;
            case FUNC_MONEY:
                data.setMoney(jData);
                break;
            case FUNC_HOLDSTOCK:
                data.setHoldStock(jData);
                break;
            case FUNC_DEALS:
                data.setDRCJ(jData);
                break;
            case FUNC_ORDERS_PUSH:
            case PUSH_ORDER:
                if (what == 1002) {
                    data.mergeOrders(rows);
                }
                break;
            case FUNC_DEALS_PUSH:
            case PUSH_DEAL:
                if (what == 1002) {
                    data.mergeDeals(rows);
                }
                break;
            default:
                break;
        }
    }

    private void onLoginReply(int cid, PbTradeData data, long errorCode, JSONObject jData) {
        int result = jData == null ? -1 : PbSTD.StringToInt(jData.getAsString("1"));
        if (errorCode < 0 || result < 0) {
            if (!data.mTradeLoginFlag) {
                // 登录失败: the cid never became an account
                synchronized (this) {
                    mTradeDatas.remove(cid);
                    mUsers.remove(cid);
                }
            }
            return;
        }
        if (data.mTradeLoginFlag) {
            return; // 重连成功
        }
        data.mTradeLoginFlag = true;
        JSONArray rows = jData.get("data") instanceof JSONArray ? (JSONArray) jData.get("data") : null;
        if (rows != null && !rows.isEmpty()) {
            JSONObject info = (JSONObject) rows.get(0);
            PbUser user = getUserByCid(cid);
            if (user != null) {
                String flag = info.getAsString("IncreQueryFlag");
                if (flag != null) {
                    user.setIncreQueryFlag(flag);
                }
                user.setUserName(info.getAsString("UserName"));
            }
            String interval = info.getAsString("WTInterval");
            if (interval != null && !interval.isEmpty()) {
                data.m_wtIntervalTime = PbSTD.StringToInt(interval);
            }
        }
        mCurrentCid = cid;
        mIsNeedLoginRefresh = true;
    }
}

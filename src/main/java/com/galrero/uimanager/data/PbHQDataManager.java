/*
 * Keeps one process-wide instance that holds three quote caches, which callers pick by contract
 * type, plus market data read from the quote module ("PbModuleHQ"). Name tables are fetched per
 * market and kept once found. Market info is parsed from the module's JSON on first request and
 * kept from then on; getMarketIdByCode reads through it. The methods that touch the name-table map
 * and market info synchronize on the instance.
 */
package com.galrero.uimanager.data;

import com.galrero.commutils.fileutils.PbLog;
import com.galrero.h5browser.engine.impl.PbH5Utils;
import com.galrero.hqunit.PbHQService;
import com.galrero.hqunit.PbNameTable;

import java.util.HashMap;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * 行情数据管理: the quote caches (stock options, futures options, everything else), which the quote
 * module fills on subscription, and the name tables and market info read from the quote module.
 */
public class PbHQDataManager {

    private static final String TAG = "PbHQDataManager";

    /**
     * Created lazily by getInstance under the class lock, so concurrent first callers share one
     * instance.
     */
    private static PbHQDataManager mInstance;

    /** 个股期权 */
    private final PbHQDataCache mHQData_QQ = new PbHQDataCache();
    /** 期货期权 */
    private final PbHQDataCache mHQData_QHQQ = new PbHQDataCache();
    /** 其他 (期货, 证券, 贵金属, 现货) */
    private final PbHQDataCache mHQData_Other = new PbHQDataCache();

    /**
     * Holds only non-null tables, so a market the server has no table for is asked for again on
     * each call.
     */
    private final Map<Short, PbNameTable> mNameTables = new HashMap<>();
    private PbMarketInfo mMarketInfo;

    public static synchronized PbHQDataManager getInstance() {
        if (mInstance == null) {
            mInstance = new PbHQDataManager();
        }
        return mInstance;
    }

    private PbHQDataManager() {
    }

    public PbHQDataCache getHQData_QQ() {
        return mHQData_QQ;
    }

    public PbHQDataCache getHQData_QHQQ() {
        return mHQData_QHQQ;
    }

    public PbHQDataCache getHQData_Other() {
        return mHQData_Other;
    }

    /** 码表: the market's name table, or null when the quote server has none for it. */
    public synchronized PbNameTable getNameTable(short market) {
        PbNameTable table = mNameTables.get(market);
        if (table == null) {
            // If the module cannot be found, service is null and the method returns null without
            // caching anything.
            PbHQService service = (PbHQService) PbH5Utils.queryModule("PbModuleHQ");
            table = service == null ? null : service.HQGetNameTable(market);
            if (table != null) {
                mNameTables.put(market, table);
            }
        }
        return table;
    }

    /** 市场信息, read from the quote module once (empty when the module has none). */
    public synchronized PbMarketInfo getMarketInfo() {
        // parseMarketInfo never returns null, so this branch runs once; if the module or its JSON
        // is missing, the empty info it returns stays for later calls.
        if (mMarketInfo == null) {
            PbHQService service = (PbHQService) PbH5Utils.queryModule("PbModuleHQ");
            mMarketInfo = parseMarketInfo(service == null ? null : service.HQGetMarketInfo());
        }
        return mMarketInfo;
    }

    /** Quote market id of a market code (the trade side's market code), -1 when unknown. */
    public int getMarketIdByCode(String code) {
        // The match ignores case, so "ab" finds a market whose Code is "AB"; the short MarketID
        // widens to int, keeping -1 apart from real ids.
        PbMarketBasicInfo info = getMarketInfo().getItemByCode(code);
        return info == null ? -1 : info.MarketID;
    }

    /** {"MarketKindScheme":{"GroupFlagOption","GroupFlagDeferred"},"Markets":[{..,"Groups":[..]}]} */
    static PbMarketInfo parseMarketInfo(String json) {
        PbMarketInfo info = new PbMarketInfo();
        // Null text, or JSON that is not an object (for example a top-level array), gives an empty
        // PbMarketInfo with both flags 0.
        Object parsed = json == null ? null : JSONValue.parse(json);
        if (!(parsed instanceof JSONObject)) {
            PbLog.e(TAG, "no market info");
            return info;
        }
        JSONObject root = (JSONObject) parsed;
        Object scheme = root.get("MarketKindScheme");
        if (scheme instanceof JSONObject) {
            // A missing or non-numeric flag becomes 0 through num.
            info.GroupFlagOption = num(((JSONObject) scheme).get("GroupFlagOption")).intValue();
            info.GroupFlagDeferred = num(((JSONObject) scheme).get("GroupFlagDeferred")).intValue();
        }
        Object markets = root.get("Markets");
        if (markets instanceof JSONArray) {
            for (Object o : (JSONArray) markets) {
                JSONObject m = (JSONObject) o;
                PbMarketBasicInfo market = new PbMarketBasicInfo();
                // shortValue keeps only the low 16 bits, so an id of 70000 would be stored as
                // 4464.
                market.MarketID = num(m.get("MarketID")).shortValue();
                market.Code = text(m.getAsString("Code"));
                market.Name = text(m.getAsString("Name"));
                market.Kind = text(m.getAsString("Kind"));
                Object groups = m.get("Groups");
                if (groups instanceof JSONArray) {
                    for (Object g : (JSONArray) groups) {
                        JSONObject jg = (JSONObject) g;
                        PbMarketBasicInfo.PbMarketGroupInfo group = new PbMarketBasicInfo.PbMarketGroupInfo();
                        group.Code = text(jg.getAsString("Code"));
                        group.Offset = num(jg.get("Offset")).shortValue();
                        group.Flag = num(jg.get("Flag")).shortValue();
                        group.TradeFields = num(jg.get("TradeFields")).intValue();
                        // At most four times are copied, which is the length of Start and End;
                        // extra entries are dropped.
                        times(group.Start, jg.get("Start"));
                        times(group.End, jg.get("End"));
                        market.GroupList.add(group);
                    }
                }
                info.MarketList.add(market);
            }
        }
        return info;
    }

    private static Number num(Object v) {
        // Anything that is not a JSON number becomes 0, so each field read through here defaults
        // to 0.
        return v instanceof Number ? (Number) v : 0;
    }

    private static String text(String s) {
        // Null strings become "", matching the empty-string defaults of the data classes.
        return s == null ? "" : s;
    }

    private static void times(int[] dst, Object src) {
        if (src instanceof JSONArray) {
            JSONArray a = (JSONArray) src;
            // For example, Start [900,1300] fills dst[0] and dst[1], and dst[2] and dst[3] keep
            // their 0.
            for (int i = 0; i < dst.length && i < a.size(); i++) {
                dst[i] = num(a.get(i)).intValue();
            }
        }
    }
}

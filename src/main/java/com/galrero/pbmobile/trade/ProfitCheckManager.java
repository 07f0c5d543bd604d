/*
 * Holds one process-wide map from contract code to profit-check JSON for the current account,
 * cleared on logout or expiry. Clearing is synchronized on the singleton.
 */
package com.galrero.pbmobile.trade;

import java.util.HashMap;

import net.minidev.json.JSONObject;

/**
 * 盈亏核对管理：按合约保存当前账户的盈亏核对数据；账户登出或失效时清空。
 */
public class ProfitCheckManager {
    private static final ProfitCheckManager instance = new ProfitCheckManager();

    /**
     * Contract code -> its profit-check data, for the current account.
     */
    private final HashMap<String, JSONObject> mContractMap = new HashMap<String, JSONObject>();

    private ProfitCheckManager() {
    }

    public static ProfitCheckManager getInstance() {
        return instance;
    }

    /**
     * Synchronized on the singleton, so it cannot interleave with other synchronized methods of
     * this class.
     */
    public synchronized void clearContractMap() {
        mContractMap.clear();
    }
}

package com.galrero.uimanager.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 行情数据缓存: quote records keyed by market and contract code. Records are copied in and out, so
 * callers never share a cached object. Safe to use from worker threads.
 */
public class PbHQDataCache {

    private final Map<String, PbStockRecord> mRecords = new LinkedHashMap<>();

    private static String key(int market, String code) {
        return market + "|" + code;
    }

    /**
     * Copies the cached record of (market, code) into out.
     *
     * @param ignoreCase match the code without regard to case
     * @return true when found; false leaves out unchanged
     */
    public synchronized boolean getData(PbStockRecord out, short market, String code, boolean ignoreCase) {
        if (out == null || code == null) {
            return false;
        }
        PbStockRecord found = mRecords.get(key(market, code));
        if (found == null && ignoreCase) {
            for (PbStockRecord r : mRecords.values()) {
                if (r.MarketID == market && code.equalsIgnoreCase(r.ContractID)) {
                    found = r;
                    break;
                }
            }
        }
        if (found == null) {
            return false;
        }
        out.copyFrom(found);
        return true;
    }

    /**
     * Stores a copy of record under its MarketID and ContractID.
     *
     * @param replace whether an already cached record of the contract is overwritten
     * @return true when stored, false when a record was cached already and replace is false
     */
    public synchronized boolean addRecord(PbStockRecord record, boolean replace) {
        if (record == null || record.ContractID == null) {
            return false;
        }
        String k = key(record.MarketID, record.ContractID);
        if (!replace && mRecords.containsKey(k)) {
            return false;
        }
        PbStockRecord copy = new PbStockRecord();
        copy.copyFrom(record);
        mRecords.put(k, copy);
        return true;
    }
}

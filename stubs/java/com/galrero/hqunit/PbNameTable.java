// Stand-in for the quote module library (hqunit): a market's name table (code table) as the quote server sends it.
package com.galrero.hqunit;

import java.util.ArrayList;
import java.util.List;

/**
 * The contracts of one market, looked up by code.
 */
public class PbNameTable {

    private final short mMarketId;
    private final List<PbNameTableItem> mItems = new ArrayList<>();

    public PbNameTable(short marketId) {
        mMarketId = marketId;
    }

    void addItem(PbNameTableItem item) {
        mItems.add(item);
    }

    public short getMarketId() {
        return mMarketId;
    }

    /**
     * Copies the row of the contract (market, code) into out.
     *
     * @return true when found; false leaves out unchanged (a wrong market or an unknown code)
     */
    public boolean getItemData(PbNameTableItem out, int market, String code) {
        if (out == null || code == null || market != mMarketId) {
            return false;
        }
        for (PbNameTableItem item : mItems) {
            if (code.equals(item.ContractID)) {
                out.copyFrom(item);
                return true;
            }
        }
        return false;
    }
}

package com.galrero.uimanager.data;

import java.util.ArrayList;

/**
 * 市场信息: every quote market of the quote server and the market-kind scheme's group flag bits.
 */
public class PbMarketInfo {

    /** group flag bit: the group's contracts are options */
    public int GroupFlagOption;
    /** group flag bit: the group's contracts are deferred (T+D) contracts */
    public int GroupFlagDeferred;
    public ArrayList<PbMarketBasicInfo> MarketList = new ArrayList<>();

    /** The market with this id, or null. */
    public PbMarketBasicInfo getItemByMarket(short market) {
        for (PbMarketBasicInfo info : MarketList) {
            if (info.MarketID == market) {
                return info;
            }
        }
        return null;
    }

    /** The market whose Code is code (ignoring case), or null. */
    public PbMarketBasicInfo getItemByCode(String code) {
        if (code == null) {
            return null;
        }
        for (PbMarketBasicInfo info : MarketList) {
            if (code.equalsIgnoreCase(info.Code)) {
                return info;
            }
        }
        return null;
    }

    /**
     * The group of a market: by its code when groupCode is given (not empty), else by its offset.
     * null when the market or the group is unknown.
     */
    public PbMarketBasicInfo.PbMarketGroupInfo searchMarketGroupInfo(short market, String groupCode, short groupOffset) {
        PbMarketBasicInfo info = getItemByMarket(market);
        if (info == null) {
            return null;
        }
        for (PbMarketBasicInfo.PbMarketGroupInfo group : info.GroupList) {
            if (groupCode != null && !groupCode.isEmpty()) {
                if (groupCode.equalsIgnoreCase(group.Code)) {
                    return group;
                }
            } else if (group.Offset == groupOffset) {
                return group;
            }
        }
        return null;
    }
}

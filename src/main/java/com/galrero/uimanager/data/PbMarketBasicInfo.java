package com.galrero.uimanager.data;

import java.util.ArrayList;

/**
 * 市场基本信息: one quote market, its kind (see PbDataTools) and its contract groups.
 */
public class PbMarketBasicInfo {
    public short MarketID;
    /** 市场代码; also the trade side's market code */
    public String Code = "";
    public String Name = "";
    /** 市场种类 (PbDataTools.KIND_*) */
    public String Kind = "";
    public ArrayList<PbMarketGroupInfo> GroupList = new ArrayList<>();

    /**
     * 市场分组信息: a group of contracts with one flag and the same trading times.
     */
    public static class PbMarketGroupInfo {
        public String Code = "";
        public short Offset;
        /** 分组标志 (bits of the market-kind scheme) */
        public short Flag;
        public int TradeFields;
        public int[] Start = new int[4];
        public int[] End = new int[4];
    }
}

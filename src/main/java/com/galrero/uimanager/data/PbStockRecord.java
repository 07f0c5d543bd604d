package com.galrero.uimanager.data;

/**
 * 合约行情记录: the contract's name table data, its market group's trading times and its latest
 * quote. Prices are real prices (0 = no quote yet).
 */
public class PbStockRecord {

    public short MarketID;
    public String ContractID = "";
    public String ContractName = "";
    /** 交易所合约代码 */
    public String ExchContractID = "";
    /** 市场代码 (PbMarketBasicInfo.Code) */
    public String MarketCode = "";
    public String GroupCode = "";
    public short GroupFlag;
    public short GroupOffset;
    /** 价格小数位 */
    public int PriceDecimal = 2;
    public int PriceRate = 1;
    public int VolUnit = 1;
    /** 合约乘数 */
    public int Multiplier = 1;

    /** 交易时段数, 及各时段开始/结束时间 (hhmm) */
    public int TradeFields;
    public int[] Start = new int[4];
    public int[] End = new int[4];

    /** 最新价 */
    public double NowPrice;
    /** 昨收 */
    public double PreClose;
    public double OpenPrice;
    public double HighPrice;
    public double LowPrice;
    /** 买一价 / 卖一价 */
    public double BuyPrice;
    public double SellPrice;
    /** 成交量 */
    public long Volume;

    /** 期权数据, null for contracts that are not options */
    public PbOptionRecord OptionRecord;

    public static class PbOptionRecord {
        /** 到期日 yyyyMMdd */
        public String StrikeDate = "";
        /** 行权价 */
        public double StrikePrice;
        /** 合约单位 */
        public int StrikeUnit = 1;

        PbOptionRecord copy() {
            PbOptionRecord c = new PbOptionRecord();
            c.StrikeDate = StrikeDate;
            c.StrikePrice = StrikePrice;
            c.StrikeUnit = StrikeUnit;
            return c;
        }
    }

    /** Copies every field of src into this record (arrays and the option data are copied, not shared). */
    public void copyFrom(PbStockRecord src) {
        MarketID = src.MarketID;
        ContractID = src.ContractID;
        ContractName = src.ContractName;
        ExchContractID = src.ExchContractID;
        MarketCode = src.MarketCode;
        GroupCode = src.GroupCode;
        GroupFlag = src.GroupFlag;
        GroupOffset = src.GroupOffset;
        PriceDecimal = src.PriceDecimal;
        PriceRate = src.PriceRate;
        VolUnit = src.VolUnit;
        Multiplier = src.Multiplier;
        TradeFields = src.TradeFields;
        Start = src.Start == null ? new int[4] : src.Start.clone();
        End = src.End == null ? new int[4] : src.End.clone();
        NowPrice = src.NowPrice;
        PreClose = src.PreClose;
        OpenPrice = src.OpenPrice;
        HighPrice = src.HighPrice;
        LowPrice = src.LowPrice;
        BuyPrice = src.BuyPrice;
        SellPrice = src.SellPrice;
        Volume = src.Volume;
        OptionRecord = src.OptionRecord == null ? null : src.OptionRecord.copy();
    }
}

// Stand-in for the quote module library (hqunit): one contract row of a market's name table (code table).
package com.galrero.hqunit;

/**
 * One contract of a market's name table, as the quote server sends it.
 */
public class PbNameTableItem {
    public short MarketID;
    public String ContractID = "";
    public String ContractName = "";
    /** 交易所合约代码 */
    public String ExchContractID = "";
    public String GroupCode = "";
    public short GroupFlag;
    public short GroupOffset;
    public int PriceDecimal;
    public int PriceRate = 1;
    public int VolUnit = 1;
    public int Multiplier = 1;

    void copyFrom(PbNameTableItem src) {
        MarketID = src.MarketID;
        ContractID = src.ContractID;
        ContractName = src.ContractName;
        ExchContractID = src.ExchContractID;
        GroupCode = src.GroupCode;
        GroupFlag = src.GroupFlag;
        GroupOffset = src.GroupOffset;
        PriceDecimal = src.PriceDecimal;
        PriceRate = src.PriceRate;
        VolUnit = src.VolUnit;
        Multiplier = src.Multiplier;
    }
}

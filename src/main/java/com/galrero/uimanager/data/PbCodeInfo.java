package com.galrero.uimanager.data;

/**
 * 合约代码信息: a quote market id and a contract code.
 */
public class PbCodeInfo {
    public short MarketID;
    public String ContractID;

    public PbCodeInfo() {
    }

    public PbCodeInfo(short marketId, String contractId) {
        MarketID = marketId;
        ContractID = contractId;
    }
}

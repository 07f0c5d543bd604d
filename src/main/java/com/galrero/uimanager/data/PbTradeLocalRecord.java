package com.galrero.uimanager.data;

/**
 * 交易本地记录: one order as the pages and the quick reverse keep it before and after it is sent
 * (the fields of an order row, by name). Every field starts as "" so callers may test isEmpty().
 */
public class PbTradeLocalRecord {
    /** 交易市场代码 (trade market code, order field "54") */
    public String mMarketCode = "";
    /** 合约代码 ("63") */
    public String mStockCode = "";
    /** 合约名称 */
    public String mStockMC = "";
    /** 买卖类别 ("112": "0" buy, "1" sell) */
    public String mMMLB = "";
    /** 开平标志 ("117": "0" open, "1" close) */
    public String mKPBZ = "";
    /** 委托数量 ("130") */
    public String mWTSL = "";
    /** 委托价格 ("129") */
    public String mWTPrice = "";
    /** 股东账号 ("52") */
    public String mGDZH = "";
    /** 席位号 ("161") */
    public String mXWH = "";
    /** 下单席位 ("162") */
    public String mXDXW = "";
    /** 备兑标志 ("125": "1" covered) */
    public String mBDFlag = "";
    /** 市价类型 ("127"; "" or "0" = limit price) */
    public String mSJType = "";
    /** 委托状态 ("156"); the quick reverse also keeps its own leg state here */
    public String mWTZT = "";
    /** 委托状态名称 ("157") */
    public String mWTZTMC = "";
    /** 委托编号 ("65") */
    public String mWTBH = "";
    /** 委托时间 ("160") */
    public String mWTSHJ = "";
    /** 标的代码 ("121") */
    public String mBiaodiCode = "";
    /** 标的名称 ("122") */
    public String mBiaodiMC = "";
    /** 扩展字段 ("44") */
    public String mKZZD = "";
}

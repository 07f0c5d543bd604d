package com.galrero.uimanager.data;

/**
 * 交易用户: one logged-in trade account (one cid) with the trade server node it logged in through.
 */
public class PbUser {
    private Integer mCid;
    private String mLoginType = "";
    /** "0" no incremental query, "1" incremental 6020 query, "2" synchronised refresh (wtSynFlash) */
    private String mIncreQueryFlag = "2";
    private String mTradeServerName = "";
    /** "ip:port" of the trade server node */
    private String mTradeServerIP = "";

    public PbUser(int cid, String loginType) {
        mCid = cid;
        mLoginType = loginType == null ? "" : loginType;
    }

    public Integer getCid() {
        return mCid;
    }

    public String getLoginType() {
        return mLoginType;
    }

    public String getIncreQueryFlag() {
        return mIncreQueryFlag;
    }

    public void setIncreQueryFlag(String flag) {
        mIncreQueryFlag = flag == null ? "" : flag;
    }

    /** Name of the trade server node the login went through. */
    public String getTradeServerName() {
        return mTradeServerName;
    }

    public void setTradeServerName(String name) {
        mTradeServerName = name == null ? "" : name;
    }

    public void setTradeServerIP(String ip) {
        mTradeServerIP = ip == null ? "" : ip;
    }
}

package com.galrero.uimanager.data;

/**
 * 交易用户: one logged-in trade account (one cid) with the trade server node it logged in through.
 */
public class PbUser {
    private Integer mCid;
    private String mLoginType = "";
    private String mAccount = "";
    private String mUserName = "";
    /** "0" no incremental query, "1" incremental 6020 query, "2" synchronised refresh (wtSynFlash) */
    private String mIncreQueryFlag = "2";
    private String mTradeServerName = "";
    private String mTradeServerIP = "";

    public PbUser(int cid, String loginType, String account) {
        mCid = cid;
        mLoginType = loginType == null ? "" : loginType;
        mAccount = account == null ? "" : account;
    }

    public Integer getCid() {
        return mCid;
    }

    public String getLoginType() {
        return mLoginType;
    }

    public String getAccount() {
        return mAccount;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String name) {
        mUserName = name == null ? "" : name;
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

    /** "ip:port" of the trade server node. */
    public String getTradeServerIP() {
        return mTradeServerIP;
    }

    public void setTradeServerIP(String ip) {
        mTradeServerIP = ip == null ? "" : ip;
    }
}

/*
 * Shows a full-screen landscape detail view for one contract, identified by the code, market,
 * group flag and view type passed in the launching Intent. onPreCreated reads those extras and
 * calls startMonitorPage, which sorts the contract into a page type and fills the shared
 * stockRecord from the matching quote store. If the store has no entry, the record is filled from
 * the name table and market info and then added. showDetailFragment then hands stockRecord to one
 * of two fragments. Activity results, back-key presses and network-recovery quote requests are
 * forwarded to the fragment that fits mCurrentPage.
 */
package com.galrero.pbmobile.stockdetail;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.galrero.commutils.fileutils.PbLog;
import com.galrero.commutils.strbuf.PbSTD;
import com.galrero.hqunit.PbNameTable;
import com.galrero.hqunit.PbNameTableItem;
import com.galrero.pbmobile.PbBaseActivity;
import com.galrero.pbmobile.R;
import com.galrero.pbmobile.utils.PbAutoRefreshHqWithNetworkInter;
import com.galrero.uimanager.data.PbHQDataManager;
import com.galrero.uimanager.data.PbMarketBasicInfo;
import com.galrero.uimanager.data.PbStockRecord;
import com.galrero.uimanager.data.tools.PbDataTools;

/**
 * 横屏详情界面Activity
 */


public class PbLandscapeDetailActivity extends PbBaseActivity implements PbAutoRefreshHqWithNetworkInter {
    private static final String TAG = "PbLandscapeDetailActivity";
    /**
     * Extras read in onPreCreated under these keys; a missing market, group flag or view type
     * defaults to 0.
     */
    public static final String INTENT_KEY_CODE = "code";
    public static final String INTENT_KEY_MARKET = "market";
    public static final String INTENT_KEY_GROUPFLAG = "groupflag";
    public static final String INTENT_KEY_INDICATOR = "indicator";
    public static final String INTENT_KEY_VIEW_TYPE = "viewtype";//传给fragment的显示类型

    private String contractId;
    private short marketId;
    private short groupFlag;
    private int viewType;
    private PbQiHuoDetailLandscapeFragment qiHuoFragment;//期货页面
    private PbQiQuanDetaiLandscapelFragment qiQuanFragment;//期权页面

    /**
     * Page types are plain instance ints, not constants; mCurrentPage is compared against them and
     * stays VIEW_QIHUO until startMonitorPage sets it.
     */
    public int VIEW_QIHUO = 0;//期货页面
    public int VIEW_QIQUAN = 1;//期权页面
    public int VIEW_GUPIAO = 2;//股票页面
    public int VIEW_GUIJINSHU = 3;//贵金属页面
    public int VIEW_XIANHUO = 4;//现货页面

    public int mCurrentPage = VIEW_QIHUO;

    @Override
    public void onPreCreated() {
        super.onPreCreated();
        // requestWindowFeature has to run before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.pb_hq_detail_market_landscape_activity);
        Intent intent = getIntent();
        contractId = intent.getStringExtra(INTENT_KEY_CODE);
        marketId = intent.getShortExtra(INTENT_KEY_MARKET, (short) 0);
        groupFlag = intent.getShortExtra(INTENT_KEY_GROUPFLAG, (short) 0);
        viewType = intent.getIntExtra(INTENT_KEY_VIEW_TYPE, 0);
        // startMonitorPage must run first, because showDetailFragment passes the stockRecord it
        // builds to the fragment.
        startMonitorPage();
        showDetailFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the option fragment only while on VIEW_QIQUAN; on any other page they go
        // to qiHuoFragment, if it exists.
        if (mCurrentPage == VIEW_QIQUAN && qiQuanFragment != null){//期权页面
            qiQuanFragment.onActivityResult(requestCode, resultCode, data);
        }else if (qiHuoFragment != null){//期货页面
            qiHuoFragment.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private PbStockRecord stockRecord;

    /**
     * Builds stockRecord from the Intent values, sets mCurrentPage, and fills the record from the
     * quote store; getData returns false when the contract is not held there.
     */
    private void startMonitorPage() {
        stockRecord = new PbStockRecord();
        stockRecord.ContractID = contractId;
        stockRecord.MarketID = marketId;
        stockRecord.GroupFlag = groupFlag;
        boolean isStockRecordFound = true;
        //期权合约显示期权详情页面，其他合约显示期货详情页面。
        if (PbDataTools.isStockQiQuan(marketId) || PbDataTools.isStockQHQiQuan(marketId, groupFlag)) {//QQ
            mCurrentPage = VIEW_QIQUAN;
            // The QQ store is used for isStockQiQuan markets and the QHQQ store otherwise;
            // addQiQuanRecord makes the same choice, so a missing record is added to the store it
            // was looked up in.
            isStockRecordFound = (PbDataTools.isStockQiQuan(marketId) ? PbHQDataManager.getInstance().getHQData_QQ() : PbHQDataManager.getInstance().getHQData_QHQQ())
                    .getData(stockRecord, marketId, contractId, false);
            if (!isStockRecordFound) {
                addQiQuanRecord();
            }
        } else {
            // Checks run in order and the first match wins: ZQ gives VIEW_GUPIAO; GJSXH, SHGoldXH
            // or SHGoldTD give VIEW_GUIJINSHU; XH gives VIEW_XIANHUO; anything else gives
            // VIEW_QIHUO.
            mCurrentPage = PbDataTools.isStockZQ(marketId, groupFlag) ? VIEW_GUPIAO : PbDataTools.isStockGJSXH(marketId, groupFlag)
                    ? VIEW_GUIJINSHU : PbDataTools.isStockSHGoldXH(marketId, groupFlag) ? VIEW_GUIJINSHU : PbDataTools.isStockSHGoldTD(marketId, groupFlag)
                    ? VIEW_GUIJINSHU : PbDataTools.isStockXH(marketId, groupFlag) ? VIEW_XIANHUO : VIEW_QIHUO;
            isStockRecordFound = PbHQDataManager.getInstance().getHQData_Other().getData(stockRecord, marketId, contractId, false);
            if (!isStockRecordFound) {
                addOtherRecord();
            }
        }
    }

    private void addQiQuanRecord() {
        fillStockRecordDetails();
        (PbDataTools.isStockQiQuan(marketId) ? PbHQDataManager.getInstance().getHQData_QQ() : PbHQDataManager.getInstance().getHQData_QHQQ())
                .addRecord(stockRecord, false);
    }

    /**
     * Fills a record the store did not have, using the market's name table, then the market code,
     * then the group info.
     */
    private void fillStockRecordDetails() {
        PbNameTable _nameTable = PbHQDataManager.getInstance().getNameTable(marketId);
        if (_nameTable != null) {
            PbNameTableItem _contractData = new PbNameTableItem();
            _nameTable.getItemData(_contractData, marketId, contractId);
            if (_contractData != null) {
                stockRecord.PriceDecimal = _contractData.PriceDecimal;
                stockRecord.PriceRate = _contractData.PriceRate;
                stockRecord.VolUnit = _contractData.VolUnit;
                stockRecord.ContractName = _contractData.ContractName;

                stockRecord.GroupCode = _contractData.GroupCode;
                stockRecord.GroupFlag = _contractData.GroupFlag;
                stockRecord.GroupOffset = _contractData.GroupOffset;
                stockRecord.ExchContractID = _contractData.ExchContractID;
                stockRecord.Multiplier = _contractData.Multiplier;
            }
        }

        // The market lookup uses stockRecord.MarketID, which startMonitorPage set from the Intent.
        PbMarketBasicInfo _marketInfo = PbHQDataManager.getInstance().getMarketInfo().getItemByMarket(stockRecord.MarketID);
        if (_marketInfo != null) {
            stockRecord.MarketCode = _marketInfo.Code;
        }

        // The group search relies on GroupOffset copied from the name table above; if there was no
        // name table, GroupOffset keeps the value set when the record was created.
        PbMarketBasicInfo.PbMarketGroupInfo _group = PbHQDataManager.getInstance().getMarketInfo().searchMarketGroupInfo(stockRecord.MarketID, null, stockRecord.GroupOffset);
        if (_group != null) {
            stockRecord.TradeFields = _group.TradeFields;
            // Copies 4 elements each of the group's Start and End into the record.
            PbSTD.memcpy(stockRecord.Start, _group.Start, 4);
            PbSTD.memcpy(stockRecord.End, _group.End, 4);
            // GroupFlag can be set up to three times: from the Intent, then the name table, then
            // this group's Flag, which is the value kept.
            stockRecord.GroupFlag = _group.Flag;
        } else {
            // On failure TradeFields, Start and End keep the values set when the record was
            // created, and the error is only logged.
            PbLog.e(TAG, "ERROR: MarketInfo.search failed,marketId=" + stockRecord.MarketID + ",code=" + stockRecord.ContractID);
        }
    }

    private void addOtherRecord() {
        fillStockRecordDetails();
        PbHQDataManager.getInstance().getHQData_Other().addRecord(stockRecord, false);
    }

    /**
     * Fragments are created once and reused; an mCurrentPage outside the five page types shows no
     * fragment.
     */
    private void showDetailFragment(){
        if (mCurrentPage == VIEW_QIQUAN){//期权合约
            if (qiQuanFragment == null){
                qiQuanFragment = new PbQiQuanDetaiLandscapelFragment();
            }
            qiQuanFragment.updateStockData(stockRecord,viewType);
            turnToFragment(mCurrentFragment, qiQuanFragment, R.id.framelayout_detail_landscape_activity, null);
        }else if(mCurrentPage == VIEW_QIHUO ||mCurrentPage == VIEW_GUPIAO || mCurrentPage == VIEW_GUIJINSHU || mCurrentPage == VIEW_XIANHUO ){//期货、股票、贵金属、现货
            if (qiHuoFragment == null){
                qiHuoFragment = new PbQiHuoDetailLandscapeFragment();
            }
            // setIsStock is true for VIEW_GUPIAO, VIEW_GUIJINSHU and VIEW_XIANHUO, and false only
            // for VIEW_QIHUO.
            qiHuoFragment.setIsStock(mCurrentPage != VIEW_QIHUO);
            qiHuoFragment.updateStockData(stockRecord,viewType);
            turnToFragment(mCurrentFragment, qiHuoFragment, R.id.framelayout_detail_landscape_activity, null);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // goBack is called for the back key only, before the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && mCurrentPage == VIEW_QIQUAN && qiQuanFragment != null){//期权页面
            qiQuanFragment.goBack();
        }else if (keyCode == KeyEvent.KEYCODE_BACK && qiHuoFragment != null){//期货页面
            qiHuoFragment.goBack();
        }
        // The result always comes from super, so goBack cannot consume or block the key.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void requestHqPush() {
        // Forwards only when the shown fragment implements the interface; instanceof is already
        // false for null, so the null check changes nothing.
        if (mCurrentFragment!=null && mCurrentFragment instanceof PbAutoRefreshHqWithNetworkInter){
            PbLog.d("横屏详情页==>网络连接恢复,重新订阅行情信息,当前fragment:"+mCurrentFragment);
            ((PbAutoRefreshHqWithNetworkInter)mCurrentFragment).requestHqPush();
        }
    }
}

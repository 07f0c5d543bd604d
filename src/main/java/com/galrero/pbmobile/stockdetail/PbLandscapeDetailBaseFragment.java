package com.galrero.pbmobile.stockdetail;

import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galrero.commutils.fileutils.PbJSONArray;
import com.galrero.commutils.fileutils.PbJSONObject;
import com.galrero.commutils.strbuf.PbSTD;
import com.galrero.h5browser.engine.impl.PbH5Utils;
import com.galrero.hqunit.PbHQService;
import com.galrero.pbmobile.PbBaseFragment;
import com.galrero.pbmobile.R;
import com.galrero.pbmobile.customui.PbHandler;
import com.galrero.pbmobile.utils.PbAutoRefreshHqWithNetworkInter;
import com.galrero.uimanager.data.PbHQDataCache;
import com.galrero.uimanager.data.PbStockRecord;

import java.util.Locale;

/**
 * 横屏详情页面的公共部分: keeps the contract's record and the display type, shows the name, code,
 * latest price and volume, subscribes the contract's quote while shown and re-reads the record
 * from the quote cache.
 */
public abstract class PbLandscapeDetailBaseFragment extends PbBaseFragment implements PbAutoRefreshHqWithNetworkInter {

    protected PbStockRecord mStockRecord;
    /** 显示类型, as given by the page */
    protected int mViewType;

    protected TextView mNameView;
    protected TextView mCodeView;
    protected TextView mPriceView;
    protected TextView mVolumeView;
    protected TextView mExtraView;

    /** 行情模块的消息: PbHandler's handling first (a reconnect re-subscribes through the page), then a push re-reads the cache. */
    private final PbHandler mHandler = new PbHandler() {
        @Override
        public void handleMessage(Message msg) {
            if (preHandleMessage(msg) && msg.what == 1002) {
                showCachedRecord();
            }
        }
    };

    /** The quote cache that holds this fragment's kind of contract. */
    protected abstract PbHQDataCache getQuoteCache();

    /** Page id under which the quote is subscribed. */
    protected abstract int getSubscribeOwner();

    /** Unit shown after the volume. */
    protected abstract String getVolumeUnit();

    /** Extra line (may be empty). */
    protected abstract String getExtraText(PbStockRecord record);

    public void updateStockData(PbStockRecord record, int viewType) {
        mStockRecord = record;
        mViewType = viewType;
        showStockData();
    }

    public int getViewType() {
        return mViewType;
    }

    @Override
    public View initView() {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.pb_hq_landscape_detail_fragment, null);
        mNameView = (TextView) root.findViewById(R.id.tv_landscape_name);
        mCodeView = (TextView) root.findViewById(R.id.tv_landscape_code);
        mPriceView = (TextView) root.findViewById(R.id.tv_landscape_price);
        mVolumeView = (TextView) root.findViewById(R.id.tv_landscape_volume);
        mExtraView = (TextView) root.findViewById(R.id.tv_landscape_extra);
        return root;
    }

    @Override
    public void initData() {
        showStockData();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerTopPage(getSubscribeOwner(), mHandler);
        requestHqPush();
    }

    @Override
    public void onPause() {
        super.onPause();
        unRegTopPage(getSubscribeOwner());
    }

    /**
     * 订阅本合约行情, then shows the record the quote cache holds for it.
     */
    @Override
    public void requestHqPush() {
        if (mStockRecord == null) {
            return;
        }
        PbHQService service = (PbHQService) PbH5Utils.queryModule("PbModuleHQ");
        if (service != null) {
            service.HQSubscribe(getSubscribeOwner(), getSubscribeOwner(), 0, contractParam());
        }
        showCachedRecord();
    }

    private void showCachedRecord() {
        PbStockRecord cached = new PbStockRecord();
        if (getQuoteCache().getData(cached, mStockRecord.MarketID, mStockRecord.ContractID, false)) {
            mStockRecord.copyFrom(cached);
        }
        showStockData();
    }

    /**
     * 离开页面: ends this contract's quote subscription.
     */
    public void goBack() {
        if (mStockRecord == null) {
            return;
        }
        PbHQService service = (PbHQService) PbH5Utils.queryModule("PbModuleHQ");
        if (service != null) {
            service.HQUnSubscribe(mStockRecord.MarketID, getSubscribeOwner(), 1, contractParam());
        }
    }

    private String contractParam() {
        PbJSONObject item = new PbJSONObject();
        item.put("2", PbSTD.IntToString(mStockRecord.MarketID), false);
        item.put("3", mStockRecord.ContractID, false);
        PbJSONArray list = new PbJSONArray();
        list.add(item.getString());
        PbJSONObject param = new PbJSONObject();
        param.put("1", list.getString(), true);
        return param.toJSONString();
    }

    /** A price with the record's decimals; "--" while there is no quote. */
    protected String formatPrice(double price) {
        if (price == 0 || mStockRecord == null) {
            return "--";
        }
        return String.format(Locale.US, "%." + Math.max(0, mStockRecord.PriceDecimal) + "f", price);
    }

    protected void showStockData() {
        if (mNameView == null || mStockRecord == null) {
            return;
        }
        mNameView.setText(mStockRecord.ContractName);
        mCodeView.setText(mStockRecord.ContractID);
        mPriceView.setText(formatPrice(mStockRecord.NowPrice));
        mVolumeView.setText(mStockRecord.Volume + getVolumeUnit());
        mExtraView.setText(getExtraText(mStockRecord));
    }
}

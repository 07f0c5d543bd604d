package com.galrero.pbmobile.stockdetail;

import com.galrero.uimanager.data.PbHQDataCache;
import com.galrero.uimanager.data.PbHQDataManager;
import com.galrero.uimanager.data.PbStockRecord;
import com.galrero.uimanager.uidefine.PbUIPageDef;

/**
 * 期货横屏详情 (also stocks, precious metals and spot, with the stock flag set).
 */
public class PbQiHuoDetailLandscapeFragment extends PbLandscapeDetailBaseFragment {

    /** 股票类 (股票/贵金属/现货): volume counted in 股 rather than 手 */
    private boolean mIsStock = false;

    public void setIsStock(boolean isStock) {
        mIsStock = isStock;
        showStockData();
    }

    public boolean isStock() {
        return mIsStock;
    }

    @Override
    protected PbHQDataCache getQuoteCache() {
        return PbHQDataManager.getInstance().getHQData_Other();
    }

    @Override
    protected int getSubscribeOwner() {
        return PbUIPageDef.PBPAGE_ID_STOCK_LANDSCAPE_DETAIL;
    }

    @Override
    protected String getVolumeUnit() {
        return mIsStock ? "股" : "手";
    }

    @Override
    protected String getExtraText(PbStockRecord record) {
        return "昨收 " + formatPrice(record.PreClose);
    }
}

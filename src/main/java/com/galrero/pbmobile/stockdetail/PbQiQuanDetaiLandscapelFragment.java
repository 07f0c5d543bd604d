/*
 * Shows option contracts in landscape and picks the quote cache and subscription page id from the
 * contract's market. Stock-option markets use the QQ cache and page; any other market, or a
 * missing record, uses the futures-option ones.
 */
package com.galrero.pbmobile.stockdetail;

import com.galrero.uimanager.data.PbHQDataCache;
import com.galrero.uimanager.data.PbHQDataManager;
import com.galrero.uimanager.data.PbStockRecord;
import com.galrero.uimanager.data.tools.PbDataTools;
import com.galrero.uimanager.uidefine.PbUIPageDef;

/**
 * 期权横屏详情 (stock options and futures options): also shows the strike price and expiry.
 */
public class PbQiQuanDetaiLandscapelFragment extends PbLandscapeDetailBaseFragment {

    @Override
    protected PbHQDataCache getQuoteCache() {
        // A null record falls back to the futures-option cache; getSubscribeOwner applies the same
        // test, so the cache and the page id always match.
        return mStockRecord != null && PbDataTools.isStockQiQuan(mStockRecord.MarketID)
                ? PbHQDataManager.getInstance().getHQData_QQ() : PbHQDataManager.getInstance().getHQData_QHQQ();
    }

    @Override
    protected int getSubscribeOwner() {
        return mStockRecord != null && PbDataTools.isStockQiQuan(mStockRecord.MarketID)
                ? PbUIPageDef.PBPAGE_ID_STOCK_LANDSCAPE_DETAIL_QIQUAN : PbUIPageDef.PBPAGE_ID_STOCK_LANDSCAPE_DETAIL_QHQQ;
    }

    @Override
    protected String getVolumeUnit() {
        return "张";
    }

    @Override
    protected String getExtraText(PbStockRecord record) {
        // A record without option data gives an empty extra line instead of a strike price and
        // date.
        if (record.OptionRecord == null) {
            return "";
        }
        return "行权价 " + formatPrice(record.OptionRecord.StrikePrice) + "  到期日 " + record.OptionRecord.StrikeDate;
    }
}

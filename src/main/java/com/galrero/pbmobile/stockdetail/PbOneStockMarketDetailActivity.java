package com.galrero.pbmobile.stockdetail;

import com.galrero.pbmobile.PbBaseActivity;

/**
 * 个股详情页. Only its type is used (PbBaseActivity names such pages by another title view).
 */
public abstract class PbOneStockMarketDetailActivity extends PbBaseActivity {
}

/*
 * Builds on PbHeadSettingActivity with its own layout and title, then places one securities
 * trade-settings fragment into that layout's container.
 */
package com.galrero.pbmobile.settings;

import com.galrero.pbmobile.R;
import com.galrero.uimanager.uidefine.PbUIPageDef;

/**
 * 交易设置页(805006): 页面标题栏加 PbZQTradeSettingFragment(证券交易默认值).
 */
public class PbTradeSettingActivity extends PbHeadSettingActivity {

    private PbZQTradeSettingFragment mZQTradeSettingFragment;

    public PbTradeSettingActivity() {
        super(R.layout.pb_trade_setting_activity, R.string.IDS_TradeSetting);
    }

    @Override
    public void onPreCreated() {
        // Set before super.onPreCreated() so the page id is already in place when the superclass
        // setup runs.
        mPagerId = PbUIPageDef.PBPAGE_ID_JY_SETTING;
        super.onPreCreated();

        mZQTradeSettingFragment = new PbZQTradeSettingFragment();
        // Runs after super.onPreCreated(), so the container from pb_trade_setting_activity already
        // exists when the fragment is placed in it.
        turnToFragment(null, mZQTradeSettingFragment, R.id.flayout_trade_setting_container, null);
    }
}

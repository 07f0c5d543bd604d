package com.galrero.pbmobile.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrero.pbmobile.PbBaseActivity;
import com.galrero.pbmobile.R;
import com.galrero.pbmobile.systembartint.PbSystemBarEngine;
import com.galrero.uimanager.uidefine.PbUIPageDef;

/**
 * 交易设置页(805006): 页面标题栏加 PbZQTradeSettingFragment(证券交易默认值).
 */
public class PbTradeSettingActivity extends PbBaseActivity implements View.OnClickListener {

    private PbZQTradeSettingFragment mZQTradeSettingFragment;

    @Override
    public void onPreCreated() {
        super.onPreCreated();
        mPagerId = PbUIPageDef.PBPAGE_ID_JY_SETTING;
        setContentView(R.layout.pb_trade_setting_activity);
        new PbSystemBarEngine(this).setBlueStatusBarTint();

        ImageView backButton = (ImageView) findViewById(R.id.img_public_head_left_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        TextView titleView = (TextView) findViewById(R.id.tv_public_head_middle_name);
        titleView.setText(R.string.IDS_TradeSetting);
        titleView.setVisibility(View.VISIBLE);

        mZQTradeSettingFragment = new PbZQTradeSettingFragment();
        turnToFragment(null, mZQTradeSettingFragment, R.id.flayout_trade_setting_container, null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_public_head_left_back) {
            finish();
        }
    }
}

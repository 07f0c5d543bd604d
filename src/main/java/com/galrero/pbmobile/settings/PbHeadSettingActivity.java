/*
 * Base for settings pages that takes a layout and a title resource from the subclass constructor.
 * In onPreCreated it sets that layout, tints the status bar and shows the back button and the
 * title. A click on the back button finishes the page.
 */
package com.galrero.pbmobile.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrero.pbmobile.PbBaseActivity;
import com.galrero.pbmobile.R;
import com.galrero.pbmobile.systembartint.PbSystemBarEngine;

/**
 * 设置页的公共基类: 页面标题栏(返回按钮和标题), 返回即关闭本页. 子类给出标题(和布局, 默认只有标题栏).
 */
public abstract class PbHeadSettingActivity extends PbBaseActivity implements View.OnClickListener {

    /**
     * Fixed at construction. The system creates activities through their no-argument constructor,
     * so each subclass needs a public one that calls one of these.
     */
    private final int mLayoutId;
    private final int mTitleId;

    protected PbHeadSettingActivity(int titleId) {
        this(R.layout.pb_setting_head_only_activity, titleId);
    }

    protected PbHeadSettingActivity(int layoutId, int titleId) {
        mLayoutId = layoutId;
        mTitleId = titleId;
    }

    @Override
    public void onPreCreated() {
        super.onPreCreated();
        // The content view must be set before the findViewById calls below, and the layout must
        // contain both header ids or those calls return null.
        setContentView(mLayoutId);
        new PbSystemBarEngine(this).setBlueStatusBarTint();

        ImageView backButton = (ImageView) findViewById(R.id.img_public_head_left_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);

        TextView titleView = (TextView) findViewById(R.id.tv_public_head_middle_name);
        titleView.setText(mTitleId);
        titleView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled; a subclass that registers other views with this
        // listener must override onClick.
        if (v.getId() == R.id.img_public_head_left_back) {
            finish();
        }
    }
}

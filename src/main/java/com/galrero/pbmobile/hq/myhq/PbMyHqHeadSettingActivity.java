/*
 * Settings page that only passes its title resource to PbHeadSettingActivity and so uses that
 * base's default header-only layout.
 */
package com.galrero.pbmobile.hq.myhq;

import com.galrero.pbmobile.R;
import com.galrero.pbmobile.settings.PbHeadSettingActivity;

/**
 * 行情表头设置页: 只有页面标题栏(返回按钮和标题), 返回即关闭本页.
 */
public class PbMyHqHeadSettingActivity extends PbHeadSettingActivity {

    public PbMyHqHeadSettingActivity() {
        super(R.string.IDS_MyHqHeadSetting);
    }
}

/*
 * Gives PbHeadSettingActivity the title-settings title string; everything else comes from that
 * superclass.
 */
package com.galrero.pbmobile.settings;

import com.galrero.pbmobile.R;

/**
 * 标题设置页: 只有页面标题栏(返回按钮和标题), 返回即关闭本页.
 */
public class PbTitleSettingActivity extends PbHeadSettingActivity {

    public PbTitleSettingActivity() {
        super(R.string.IDS_TitleSetting);
    }
}

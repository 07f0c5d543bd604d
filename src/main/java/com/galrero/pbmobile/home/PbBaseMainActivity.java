package com.galrero.pbmobile.home;

import com.galrero.pbmobile.PbBaseActivity;

/**
 * 主页面基类；这里只用到当前主页面的页面号
 */
public abstract class PbBaseMainActivity extends PbBaseActivity {
    /** 主页面当前显示的页面号（0：无） */
    public static int CURRENT_PAGE = 0;
}

/*
 * Tracks which page id is in front and gives every page id that has ever come to the front one
 * PbUIListener, which callers look up to reach that page's handler. execUICommand maps a command's
 * page id to one of three activity classes and starts it, from the calling activity or else from
 * the application context. Shared state is guarded by the instance lock; execUICommand touches
 * none of it.
 */
package com.galrero.uimanager.uicontroll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galrero.commutils.fileutils.PbLog;
import com.galrero.pbmobile.PbApplication;
import com.galrero.pbmobile.trade.PbTradeLoginActivity;
import com.galrero.pbmobile.trade.tradedetailpages.PbTradeDetailActivity;
import com.galrero.pbmobile.web.PbWebViewActivity;
import com.galrero.uimanager.uidefine.PbUIPageDef;

import java.util.HashMap;

/**
 * 页面管理：记录前台页面号，每个登记过的页面一个PbUIListener，按页面号打开页面
 */
public class PbUIManager {
    private static final String TAG = "PbUIManager";

    /** 交易登录 */
    public static final int PAGE_TRADE_LOGIN = PbUIPageDef.PBPAGE_ID_TRADE_LOGIN;
    /** 期权交易页面（交易登录成功后打开） */
    public static final int PAGE_TRADE_OPTION = PbUIPageDef.PBPAGE_ID_TRADE_OPTION;
    /** 网页 */
    public static final int PAGE_WEB = PbUIPageDef.PBPAGE_ID_H5_NATIVE;

    private static PbUIManager instance;

    private final HashMap<Integer, PbUIListener> mListeners = new HashMap<>();
    /**
     * Stays -1 until the first registerTop call.
     */
    private int mTopPageId = -1;

    private PbUIManager() {
    }

    public static synchronized PbUIManager getInstance() {
        if (instance == null) {
            instance = new PbUIManager();
        }
        return instance;
    }

    /**
     * 登记前台页面
     */
    public synchronized void registerTop(int pageId) {
        mTopPageId = pageId;
        // An existing listener is kept, so a handler it holds survives the page going to the back
        // and coming to the front again.
        if (!mListeners.containsKey(pageId)) {
            mListeners.put(pageId, new PbUIListener(pageId));
        }
    }

    public synchronized int getTopPageId() {
        return mTopPageId;
    }

    /**
     * 页面的消息接收者；页面从未登记时为null
     */
    public synchronized PbUIListener getUIListener(int pageId) {
        return mListeners.get(pageId);
    }

    /**
     * 打开命令指定的页面；页面号未对应任何页面时返回false
     */
    public boolean execUICommand(PbUICommand command) {
        if (command == null) {
            return false;
        }
        Class<? extends Activity> target = getPageClass(command.mPageId);
        if (target == null) {
            PbLog.d(TAG, "no page for id " + command.mPageId);
            return false;
        }
        Context context = command.mActivity;
        // The caller's intent is copied, so the class and flags set below leave it unchanged;
        // without an intent the page starts with no extras.
        Intent intent = command.mIntent != null ? new Intent(command.mIntent) : new Intent();
        if (context == null) {
            context = PbApplication.getAppContext();
            // Starting an activity from a context that is not an activity needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (context == null) {
            return false;
        }
        intent.setClass(context, target);
        context.startActivity(intent);
        // The caller is finished only after the new page has been started, and only when there is
        // a caller.
        if (command.mFinishCaller && command.mActivity != null) {
            command.mActivity.finish();
        }
        return true;
    }

    private static Class<? extends Activity> getPageClass(int pageId) {
        switch (pageId) {
            case PAGE_TRADE_LOGIN:
                return PbTradeLoginActivity.class;
            case PAGE_TRADE_OPTION:
                return PbTradeDetailActivity.class;
            case PAGE_WEB:
                return PbWebViewActivity.class;
            default:
                return null;
        }
    }
}

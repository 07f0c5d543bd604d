/*
 * Base fragment that gets its root view from the subclass's initView and calls initData once that
 * view exists. It caches the host activity while attached. onResume, onHiddenChanged and onPause
 * each recompute one "shown" state (resumed and not hidden), and an optional listener hears only
 * actual changes of it. It also wraps registering a page id with PbUIManager as the top page and
 * unhooking that page's handler.
 */
package com.galrero.pbmobile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrero.uimanager.uicontroll.PbUIListener;
import com.galrero.uimanager.uicontroll.PbUIManager;

/**
 * Fragment基类：子类在initView()中创建根视图，在initData()中（视图创建后）填充数据。
 * 可设置一个显示状态监听：fragment显示（resumed且未隐藏）时回调true，不再显示时回调false。
 */
public abstract class PbBaseFragment extends Fragment {

    /**
     * 显示状态监听
     */
    public interface OnLifeChangedListener {
        void onLifeChanged(boolean isShown);
    }

    protected Activity mActivity;
    protected View mRootView;

    private OnLifeChangedListener mLifeChangedListener;
    /**
     * Only stored so the caller can read it back; it plays no part in notification.
     */
    private Object mOwnerOfListener;
    /** 上次通知给监听者的显示状态 */
    private boolean mShown = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment may be attached with a context that is not an Activity; getActivity() is
        // used then and may be null.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        } else {
            mActivity = getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // If initView returns null the fragment has no view, and the framework then skips
        // onViewCreated and with it initData.
        mRootView = initView();
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called here rather than in onCreateView, so subclasses can look up child views of
        // mRootView.
        initData();
    }

    /**
     * 创建并返回根视图
     */
    public abstract View initView();

    /**
     * 视图创建后填充数据；子类重载
     */
    public void initData() {
    }

    public void setLifeChangedListenner(OnLifeChangedListener listener) {
        // Passes a null owner, so getOwnerOfListenerObj returns null afterwards.
        setLifeChangedListenner(listener, null);
    }

    /**
     * @param owner 设置监听的对象，用 getOwnerOfListenerObj() 判断是否已由它设置过
     */
    public void setLifeChangedListenner(OnLifeChangedListener listener, Object owner) {
        // Replaces any earlier listener. The new one is not told the current state, only later
        // changes.
        mLifeChangedListener = listener;
        mOwnerOfListener = owner;
    }

    public Object getOwnerOfListenerObj() {
        return mOwnerOfListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyShownState();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        notifyShownState();
    }

    @Override
    public void onPause() {
        super.onPause();
        notifyShownState();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so subclasses must check mActivity for null whenever they may run
        // outside the attached period.
        mActivity = null;
    }

    /**
     * 页面 pageId 成为顶层页面，模块消息（行情推送、状态）发到 handler
     */
    protected void registerTopPage(int pageId, Handler handler) {
        // The page is made top before its listener gets the handler.
        PbUIManager.getInstance().registerTop(pageId);
        PbUIManager.getInstance().getUIListener(pageId).regHandler(handler);
    }

    /**
     * 页面 pageId 不再接收模块消息
     */
    protected void unRegTopPage(int pageId) {
        PbUIListener listener = PbUIManager.getInstance().getUIListener(pageId);
        // A page id without a listener is skipped.
        if (listener != null) {
            listener.unRegHandler();
        }
    }

    /**
     * 显示状态（resumed且未隐藏）有变化时通知监听者
     */
    private void notifyShownState() {
        // Example: resumed but hidden gives false. If mShown was true, the listener gets false
        // once, and a repeated call returns early.
        boolean shown = isResumed() && !isHidden();
        if (shown == mShown) {
            return;
        }
        // Updated even when no listener is set, so a listener set later only hears changes from
        // this state on.
        mShown = shown;
        if (mLifeChangedListener != null) {
            mLifeChangedListener.onLifeChanged(shown);
        }
    }
}

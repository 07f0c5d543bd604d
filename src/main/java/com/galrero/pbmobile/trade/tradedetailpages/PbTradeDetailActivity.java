/*
 * Hosts the four trade tabs in one container. A tab check calls onCheckedChanged, which maps the
 * radio id to a page index; switchToPage creates that fragment once, caches it and swaps it in
 * with turnToFragment. The refresh button forwards to the current page's selfUpdate, and pages
 * drive the header progress bar through startUpdateAnimation and stopUpdateAnimation. Connection
 * status text reaches showTradeStatus from this activity's own handler or from a page's
 * onModuleCurrentStatus. The position tab is checked first.
 */
package com.galrero.pbmobile.trade.tradedetailpages;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galrero.pbmobile.PbBaseActivity;
import com.galrero.pbmobile.R;
import com.galrero.pbmobile.customui.PbHandler;
import com.galrero.pbmobile.trade.optionandstockpages.options.PbQQTradeChengJiaoFragment;
import com.galrero.pbmobile.trade.optionandstockpages.options.PbQQTradeChiCangFragment;
import com.galrero.pbmobile.trade.optionandstockpages.options.PbQQTradeWTFragment;
import com.galrero.pbmobile.trade.reconnect.PbTradeNetworkManager;
import com.galrero.uimanager.uidefine.PbUIPageDef;

/**
 * 期权交易页：页签 0 下单、1 持仓、2 委托、3 成交；头部有刷新按钮、刷新动画与交易连接状态
 */
public class PbTradeDetailActivity extends PbBaseActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    public static final int PAGE_ORDER = 0;
    public static final int PAGE_POSITION = 1;
    public static final int PAGE_ENTRUST = 2;
    public static final int PAGE_DEAL = 3;

    private static final int[] TAB_IDS = {
            R.id.pb_trade_detail_tab_order,
            R.id.pb_trade_detail_tab_position,
            R.id.pb_trade_detail_tab_entrust,
            R.id.pb_trade_detail_tab_deal
    };

    /**
     * One slot per tab, filled lazily by switchToPage and reused afterwards, so each tab keeps a
     * single fragment instance.
     */
    private final Fragment[] fragments = new Fragment[TAB_IDS.length];
    private RadioGroup tabGroup;
    private ProgressBar progressBar;
    private View refreshButton;
    private TextView statusView;
    private final Handler animHandler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so removeCallbacks can cancel a pending timed stop.
     */
    private final Runnable stopAnimationTask = this::stopUpdateAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so they already hold values when the base class's onCreate
        // runs.
        mPagerId = PbUIPageDef.PBPAGE_ID_TRADE_OPTION;
        mOwner = mPagerId;
        mReceiver = mPagerId;
        mBaseHandler = new PbHandler() {
            @Override
            public void handleMessage(Message msg) {
                // 下单页签不登记自己的Handler：交易连接状态由本页显示
                if (preHandleMessage(msg) && msg.what == 1004 && msg.getData().containsKey(PbTradeNetworkManager.KEY_MSG_STRING)) {
                    showTradeStatus(msg.getData().getString(PbTradeNetworkManager.KEY_MSG_STRING));
                }
            }
        };
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSuccessfulCreate(Bundle savedInstanceState) {
        super.onSuccessfulCreate(savedInstanceState);
        setContentView(R.layout.pb_trade_detail_activity);
        ((TextView) findViewById(R.id.tv_public_head_middle_name)).setText(R.string.IDS_Trade_Detail_Title);
        findViewById(R.id.img_public_head_left_back).setOnClickListener(this);
        refreshButton = findViewById(R.id.pb_trade_detail_refresh);
        refreshButton.setOnClickListener(this);
        progressBar = findViewById(R.id.pb_trade_detail_progress);
        statusView = findViewById(R.id.pb_trade_detail_status);
        tabGroup = findViewById(R.id.pb_trade_detail_tabs);
        tabGroup.setOnCheckedChangeListener(this);
        // Checking after the listener is set makes RadioGroup call onCheckedChanged, so the
        // position page is created and shown on start.
        tabGroup.check(TAB_IDS[PAGE_POSITION]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PbTradeNetworkManager.getInstance().onTradePageResume();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending timed stop so it does not run after destroy.
        animHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.img_public_head_left_back) {
            finish();
        } else if (id == R.id.pb_trade_detail_refresh) {
            // The two page types share no common type for selfUpdate, so each has its own
            // instanceof branch; any other fragment ignores the click.
            if (mCurrentFragment instanceof PbTradeBaseFragment) {
                ((PbTradeBaseFragment<?>) mCurrentFragment).selfUpdate();
            } else if (mCurrentFragment instanceof PbQQTradeOrderFragment) {
                ((PbQQTradeOrderFragment) mCurrentFragment).selfUpdate();
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids not in TAB_IDS, such as -1 after a cleared check, are ignored.
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (TAB_IDS[i] == checkedId) {
                switchToPage(i);
                return;
            }
        }
    }

    /**
     * 选中页签 i（0 下单、1 持仓、2 委托、3 成交），并切换到对应页面
     */
    public void setOrderPageChecked(int i) {
        if (i < 0 || i >= TAB_IDS.length) {
            return;
        }
        // check() on the already checked id does not fire onCheckedChanged, so the page is
        // switched directly; for example, with tab 2 already checked this goes straight to
        // switchToPage(2).
        if (tabGroup.getCheckedRadioButtonId() == TAB_IDS[i]) {
            switchToPage(i);
        } else {
            tabGroup.check(TAB_IDS[i]);
        }
    }

    private void switchToPage(int index) {
        if (fragments[index] == null) {
            fragments[index] = createPage(index);
        }
        // Re-selecting the visible page does nothing and leaves its animation running.
        if (fragments[index] == mCurrentFragment) {
            return;
        }
        // Stops the header animation so it does not keep running for the page being left.
        stopUpdateAnimation();
        turnToFragment(mCurrentFragment, fragments[index], R.id.pb_trade_detail_container, null);
    }

    private Fragment createPage(int index) {
        switch (index) {
            case PAGE_POSITION:
                return new PbQQTradeChiCangFragment();
            case PAGE_ENTRUST:
                return new PbQQTradeWTFragment();
            case PAGE_DEAL:
                return new PbQQTradeChengJiaoFragment();
            case PAGE_ORDER:
            default:
                // Any index other than the three list pages, including out-of-range ones, yields a
                // new order page.
                return new PbQQTradeOrderFragment();
        }
    }

    /**
     * 显示刷新动画；timeoutMillis > 0 时到时自动停止，-1 表示等待 stopUpdateAnimation
     */
    public void startUpdateAnimation(int timeoutMillis) {
        // Wrapped in runOnUiThread so any thread can call it. Each call first cancels a pending
        // timed stop, so the latest call wins: for example, a call with 5000 followed by one with
        // -1 keeps the bar showing until stopUpdateAnimation. Zero or negative values post no
        // stop.
        runOnUiThread(() -> {
            animHandler.removeCallbacks(stopAnimationTask);
            // progressBar is null until onSuccessfulCreate sets the layout.
            if (progressBar == null) {
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
            if (timeoutMillis > 0) {
                animHandler.postDelayed(stopAnimationTask, timeoutMillis);
            }
        });
    }

    public void stopUpdateAnimation() {
        runOnUiThread(() -> {
            // stopAnimationTask also runs this on the main thread, where runOnUiThread runs it at
            // once.
            animHandler.removeCallbacks(stopAnimationTask);
            if (progressBar == null) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
        });
    }

    /**
     * 头部显示交易连接状态文字，空串时隐藏
     */
    public void showTradeStatus(String msg) {
        // Status arriving before the layout exists is dropped.
        if (statusView == null) {
            return;
        }
        if (TextUtils.isEmpty(msg)) {
            statusView.setText("");
            statusView.setVisibility(View.GONE);
        } else {
            statusView.setText(msg);
            statusView.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Logs in to option account 88001001 through the login page and opens PbTradeDetailActivity on a
 * chosen tab. The tests use tab 1 for positions, 2 for orders and 3 for deals. They check the
 * position header and rows, refresh and tap to order, progress and missing-data handling, order
 * cancelling with and without confirmation, the request timeout, and a filled order reaching
 * deals, orders and positions. reset runs before and after every test: it first destroys any open
 * page, then logs out and resets the trade service. Tests wait on asynchronous replies through
 * waitFor, which drains the main looper between polls.
 */
package com.galrero.pbmobile.trade;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galrero.commutils.fileutils.PbPreferenceEngine;
import com.galrero.pbmobile.PbApplication;
import com.galrero.pbmobile.R;
import com.galrero.pbmobile.trade.optionandstockpages.options.PbQQTradeChengJiaoFragment;
import com.galrero.pbmobile.trade.optionandstockpages.options.PbQQTradeChiCangFragment;
import com.galrero.pbmobile.trade.optionandstockpages.options.PbQQTradeWTFragment;
import com.galrero.pbmobile.trade.tradedetailpages.PbTradeDetailActivity;
import com.galrero.tradeunit.PbTradeService;
import com.galrero.uimanager.data.PbGlobalData;
import com.galrero.uimanager.data.PbJYDataManager;
import com.galrero.uimanager.data.PbTradeData;

import io.reactivex.plugins.RxJavaPlugins;

import net.minidev.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The option trade pages as a user runs them: options login (88001001, trade_accounts.json), positions, orders, deals. */
@RunWith(RobolectricTestRunner.class)
public class PbOptionTradePagesTest {
    private PbTradeDetailActivity page;
    private ActivityController<PbTradeDetailActivity> pageCtl;

    /**
     * The page is destroyed before its account is logged out, so its queued list tasks never run
     * against a logged-out account.
     */
    @Before
    @After
    public void reset() throws Exception {
        // the page's queued list tasks end with it, before its account does
        if (pageCtl != null) {
            pageCtl.pause().stop().destroy();
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        PbApplication.APP_STATUS = 1;
        PbGlobalData.getInstance().setNetWorkStatus(true);
        PbJYDataManager.getInstance().logoutAccount(PbJYDataManager.getInstance().getCurrentCid());
        PbTradeService.getInstance().reset();
    }

    /**
     * Polls up to 160 rounds of 50 ms (about 8 s), draining the main looper each round, then
     * asserts one final evaluation.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 160 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /**
     * Fills the account and password, clicks login, and drains the looper so the reply (a started
     * activity or an alert dialog) is in place on return.
     */
    private static PbTradeLoginActivity login(String pwd) {
        PbTradeLoginActivity login = Robolectric.buildActivity(PbTradeLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.pb_trade_login_account)).setText("88001001");
        ((EditText) login.findViewById(R.id.pb_trade_login_password)).setText(pwd);
        login.findViewById(R.id.pb_trade_login_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    private void openTradePage(int tab) {
        // Before building the page, checks that the login recorded the account name and that the
        // login page started the trade detail activity.
        Intent next = shadowOf(login("123456")).getNextStartedActivity();
        assertEquals("88001001", PbGlobalData.getInstance().getLoginName());
        assertTrue(next.getComponent().getClassName().endsWith("PbTradeDetailActivity"));
        pageCtl = Robolectric.buildActivity(PbTradeDetailActivity.class, next).setup();
        page = pageCtl.get();
        // Switching the tab commits a fragment change, so the looper is drained before the lists
        // are read.
        page.setOrderPageChecked(tab);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fragments are tagged with their class name; this throws NullPointerException if that tab's
     * fragment was never added.
     */
    private ListView list(Class<? extends Fragment> type) {
        return page.getSupportFragmentManager().findFragmentByTag(type.getName()).getView().findViewById(R.id.pb_qq_list);
    }

    /**
     * The list adapters hold each row as a JSONObject whose keys are the trade field numbers.
     */
    private static JSONObject row(ListView list, int i) { return (JSONObject) list.getAdapter().getItem(i); }

    private static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    @Test
    public void loginPositionsRefreshAndTap() throws Exception {
        // A wrong password leaves an alert with the error message, and the next login with the
        // right password still succeeds.
        login("000000");
        assertEquals("密码错误", text(dialog().getWindow().getDecorView(), R.id.tv_alert_msg));
        openTradePage(1);
        ListAdapter head = ((GridView) page.findViewById(R.id.pb_qq_position_header_grid)).getAdapter();
        ListView list = page.findViewById(R.id.pb_qq_position_list);
        // Header item 2 depends on quotes arriving, so it is polled; items 0, 1 and 3 are fixed by
        // the account data.
        waitFor("gain from quotes", () -> "1925.00".equals(head.getItem(2)));
        assertEquals("215210.00 200000.00 14075.00", head.getItem(0) + " " + head.getItem(1) + " " + head.getItem(3));
        JSONObject holder = row(list, 0), writer = row(list, 1);
        assertEquals("0.1250 12500.00 13.64% 10", holder.get("138") + " " + holder.get("518") + " " + holder.get("1010") + " " + holder.get("137"));
        assertEquals("425.00 -", writer.get("141") + " " + writer.get("1010"));
        // The second row is marked with the pb_position_yiwu drawable in its "mmbz" field.
        assertEquals(R.drawable.pb_position_yiwu, writer.get("mmbz"));
        assertEquals("price decimals of the contract", 4, holder.get("reservedDecimal"));
        // With a null convertView, getView inflates a fresh row, so the gain text checked here is
        // the rendered one, not a JSON field.
        View rowView = list.getAdapter().getView(0, null, list);
        assertEquals("1500.00", text(rowView, R.id.pb_qq_pos_gain));

        PbTradeData data = PbJYDataManager.getInstance().getCurrentTradeData();
        JSONObject money = data.GetMoney(), hold = data.GetHoldStock();
        page.findViewById(R.id.pb_trade_detail_refresh).performClick();
        // The old money and position objects are kept, and the test waits until both are replaced
        // by new instances, which proves both refresh replies arrived.
        waitFor("refreshed", () -> data.GetMoney() != money && data.GetHoldStock() != hold);

        // Tapping a position row moves to the order tab with the row's code, name and latest price
        // filled in.
        list.performItemClick(rowView, 0, 0);
        View screen = page.getWindow().getDecorView();
        waitFor("order tab", () -> screen.findViewById(R.id.pb_qq_order_code) != null);
        assertEquals("10009001 50ETF购12月2800 0.1250", text(screen, R.id.pb_qq_order_code) + " "
                + text(screen, R.id.pb_qq_order_name) + " " + text(screen, R.id.pb_qq_order_price));
    }

    @Test
    public void positionsProgressMissingDataAndShownLater() throws Exception {
        openTradePage(1);
        FragmentManager fm = page.getSupportFragmentManager();
        PbQQTradeChiCangFragment pos = (PbQQTradeChiCangFragment) fm.findFragmentByTag(PbQQTradeChiCangFragment.class.getName());
        ListAdapter head = ((GridView) pos.getView().findViewById(R.id.pb_qq_position_header_grid)).getAdapter();
        waitFor("gain from quotes", () -> "1925.00".equals(head.getItem(2)));
        // a refresh with progress whose money reply comes after the positions reply
        ReflectionHelpers.callInstanceMethod(pos, "showProgress");
        ReflectionHelpers.setField(pos, "moneyRequestId", 7);
        ReflectionHelpers.setField(pos, "holdStockRequestId", 8);
        // Request ids 7 and 8 mark the money and position requests. Their replies arrive in
        // reverse order, positions first, and the progress must be closed once both are in.
        pos.onDataAllReturn(null, 0, 0, 0, 0, 8, 0);
        pos.onDataAllReturn(null, 0, 0, 0, 0, 7, 0);
        assertFalse("progress closed", dialog().isShowing());

        // no positions loaded: the data manager gives null, which only the error consumer sees
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // Collects errors that RxJava would otherwise route to its global handler; the finally
        // block restores the default.
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            ReflectionHelpers.setField(PbJYDataManager.getInstance().getCurrentTradeData(), "mHoldStock", null);
            // With mHoldStock null, the push must clear the gain to "----" and raise no error
            // through RxJava.
            pos.onDataPush(null, 90000, 0, 0, 0, 0, 0);
            waitFor("gain cleared", () -> "----".equals(head.getItem(2)));
            assertEquals("[]", errors.toString());
        } finally {
            RxJavaPlugins.setErrorHandler(null);
        }

        // a positions page that resumes hidden and is shown later takes taps
        PbQQTradeChiCangFragment late = new PbQQTradeChiCangFragment();
        // Adding the fragment hidden and then showing it must still install the fragment as the
        // list's item click listener.
        fm.beginTransaction().add(R.id.pb_trade_detail_container, late).hide(late).commitNow();
        fm.beginTransaction().show(late).commitNow();
        assertSame(late, ((ListView) late.getView().findViewById(R.id.pb_qq_position_list)).getOnItemClickListener());
    }

    @Test
    public void ordersCancelAndTimeout() throws Exception {
        openTradePage(2);
        ListView list = list(PbQQTradeWTFragment.class);
        waitFor("orders", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // without confirmation: the second tap reaches the server after the first cancelled the order
        PbPreferenceEngine.getInstance().saveBoolean("MySettingConfig", "Is_XDCDFS_Set_QQ", false);
        View cancel = list.getAdapter().getView(0, null, list).findViewById(R.id.pb_qq_wt_cancel);
        cancel.performClick();
        cancel.performClick();
        waitFor("server's message", () -> "该委托状态为已撤,不可撤单".equals(ShadowToast.getTextOfLatestToast()));

        PbPreferenceEngine.getInstance().saveBoolean("MySettingConfig", "Is_XDCDFS_Set_QQ", true);
        // Sends a new order straight through the data manager; the test waits until it appears as
        // the fourth row with status 1 at the top.
        PbJYDataManager.getInstance().Request_WT(-1, 902203, 902203, "SHQQ", "10009001", "0", "0", "1",
                "0.0100", "A880010010", "20871", "0", "0");
        waitFor("new order", () -> list.getAdapter().getCount() == 4 && "1".equals(row(list, 0).getAsString("156")));
        list.getAdapter().getView(0, null, list).findViewById(R.id.pb_qq_wt_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = dialog();
        assertEquals("撤单确认", text(confirm.getWindow().getDecorView(), R.id.tv_alert_title));
        // Clicking the positive button on the confirmation sends the cancel; the test waits for
        // the success toast and then for the top row to resync to status 4.
        confirm.findViewById(R.id.btn_alert_pos).performClick();
        waitFor("cancel toast", () -> "撤单请求已发送成功".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("list resynced", () -> "4".equals(row(list, 0).getAsString("156")));

        // With the connection dropped, the refresh gets no reply and must end in the timeout alert
        // and a visible status view in the page header.
        PbTradeService.getInstance().dropConnection();
        page.findViewById(R.id.pb_trade_detail_refresh).performClick();
        waitFor("timeout dialog", () -> dialog().isShowing()
                && "交易请求超时,请稍后查看委托".equals(text(dialog().getWindow().getDecorView(), R.id.tv_alert_msg)));
        waitFor("status in head", () -> page.findViewById(R.id.pb_trade_detail_status).getVisibility() == View.VISIBLE);
    }

    @Test
    public void dealsAndAFilledOrderReachEveryList() throws Exception {
        openTradePage(3);
        ListView deals = list(PbQQTradeChengJiaoFragment.class);
        waitFor("deals", () -> deals.getAdapter() != null && deals.getAdapter().getCount() == 2);
        assertEquals("买开", text(deals.getAdapter().getView(0, null, deals), R.id.pb_qq_cj_direction));

        // crosses the latest 0.1250: fills at once
        PbJYDataManager.getInstance().Request_WT(-1, 902202, 902202, "SHQQ", "10009001", "0", "0", "1",
                "0.1300", "A880010010", "20871", "0", "0");
        waitFor("deal pushed", () -> deals.getAdapter().getCount() == 3);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        String popText = text(pop.getContentView(), R.id.qh_pop_msg);
        assertTrue(popText, popText.contains("买开1手,委托号:"));

        page.setOrderPageChecked(2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView orders = list(PbQQTradeWTFragment.class);
        // The same fill reaches the order list as a fourth row with status 3 at the top.
        waitFor("filled order", () -> orders.getAdapter().getCount() == 4 && "3".equals(row(orders, 0).getAsString("156")));
        page.setOrderPageChecked(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView positions = page.findViewById(R.id.pb_qq_position_list);
        // currentNum 11 is the 10 held at the start plus the 1 just filled.
        waitFor("position follows", () -> positions.getAdapter().getCount() > 0
                && "11".equals(row(positions, 0).getAsString("currentNum")));
    }
}

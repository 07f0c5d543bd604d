package com.galrero.pbmobile.trade;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galrero.commutils.fileutils.PbPreferenceEngine;
import com.galrero.pbmobile.PbApplication;
import com.galrero.pbmobile.R;
import com.galrero.pbmobile.trade.optionandstockpages.options.PbQQTradeChengJiaoFragment;
import com.galrero.pbmobile.trade.optionandstockpages.options.PbQQTradeWTFragment;
import com.galrero.pbmobile.trade.tradedetailpages.PbTradeDetailActivity;
import com.galrero.tradeunit.PbTradeService;
import com.galrero.uimanager.data.PbGlobalData;
import com.galrero.uimanager.data.PbJYDataManager;
import com.galrero.uimanager.data.PbTradeData;

import net.minidev.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 5 through the real pages: the options login (account 88001001 of the trade stand-in's
 * trade_accounts.json), then positions, orders (cancel, timeout) and deals of PbTradeDetailActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PbOptionTradePagesTest {

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        PbApplication.APP_STATUS = 1;
        PbGlobalData.getInstance().setNetWorkStatus(true);
        PbTradeService.getInstance().reset();
        PbJYDataManager.getInstance().setHandler(null);
    }

    @After
    public void tearDown() {
        int cid = PbJYDataManager.getInstance().getCurrentCid();
        if (cid > 0) {
            PbJYDataManager.getInstance().logoutAccount(cid);
        }
        PbTradeService.getInstance().reset();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 160 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static PbTradeLoginActivity startLogin(String account, String pwd) {
        PbTradeLoginActivity login = Robolectric.buildActivity(PbTradeLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.pb_trade_login_account)).setText(account);
        ((EditText) login.findViewById(R.id.pb_trade_login_password)).setText(pwd);
        login.findViewById(R.id.pb_trade_login_btn).performClick();
        idle();
        return login;
    }

    /** Logs in with the stand-in's options account and opens the page the login starts. */
    private static PbTradeDetailActivity openTradePage() {
        PbTradeLoginActivity login = startLogin("88001001", "123456");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertNotNull("login opens the trade page", next);
        assertEquals(PbTradeDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("88001001", PbGlobalData.getInstance().getLoginName());
        assertEquals(6, PbGlobalData.getInstance().getLoginType());
        PbTradeDetailActivity page = Robolectric.buildActivity(PbTradeDetailActivity.class, next).setup().get();
        idle();
        return page;
    }

    private static ListView listOf(PbTradeDetailActivity page, Class<? extends Fragment> type) {
        Fragment f = page.getSupportFragmentManager().findFragmentByTag(type.getName());
        assertNotNull(type.getSimpleName() + " shown", f);
        return f.getView().findViewById(R.id.pb_qq_list);
    }

    private static JSONObject row(ListView list, int i) {
        return (JSONObject) list.getAdapter().getItem(i);
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        PbTradeLoginActivity login = startLogin("88001001", "000000");
        waitFor("error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("密码错误", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_alert_msg));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void positionsShowMoneyGainAndRowsAndTapOpensOrderTab() throws Exception {
        PbTradeDetailActivity page = openTradePage();
        GridView header = page.findViewById(R.id.pb_qq_position_header_grid);
        ListView list = page.findViewById(R.id.pb_qq_position_list);
        ListAdapter head = header.getAdapter();
        // gain/value need the positions' quotes: they come from the subscription's push
        System.out.println("DBG header " + head.getItem(0) + " " + head.getItem(2) + " rows " + list.getAdapter().getCount());
        waitFor("gain from quotes", () -> "1925.00".equals(head.getItem(2)));
        assertEquals("215210.00", head.getItem(0));
        assertEquals("200000.00", head.getItem(1));
        assertEquals("14075.00", head.getItem(3));

        JSONObject holder = row(list, 0);
        assertEquals("10009001", holder.getAsString("63"));
        assertEquals(R.drawable.pb_position_quanli, holder.get("mmbz"));
        assertEquals(R.drawable.pb_position_bao, holder.get("bdbz"));
        assertEquals("0.1250", holder.getAsString("138"));
        assertEquals("12500.00", holder.getAsString("518"));
        assertEquals("13.64%", holder.getAsString("1010"));
        assertEquals("10", holder.getAsString("137"));
        assertTrue(holder.getAsString("daysExpression").startsWith("剩余"));
        JSONObject writer = row(list, 1);
        assertEquals(R.drawable.pb_position_yiwu, writer.get("mmbz"));
        assertEquals("425.00", writer.getAsString("141"));
        assertEquals("-", writer.getAsString("1010"));
        View rowView = list.getAdapter().getView(0, null, list);
        assertEquals("1500.00", text(rowView, R.id.pb_qq_pos_gain));
        assertEquals("10", text(rowView, R.id.pb_qq_pos_num));

        // refresh re-requests money and positions
        PbTradeData data = PbJYDataManager.getInstance().getCurrentTradeData();
        JSONObject money = data.GetMoney();
        JSONObject hold = data.GetHoldStock();
        page.findViewById(R.id.pb_trade_detail_refresh).performClick();
        waitFor("money and positions again", () -> data.GetMoney() != money && data.GetHoldStock() != hold);

        // a tap makes the row the current option and shows it on the order tab
        list.performItemClick(rowView, 0, 0);
        RadioGroup tabs = page.findViewById(R.id.pb_trade_detail_tabs);
        waitFor("order tab", () -> tabs.getCheckedRadioButtonId() == R.id.pb_trade_detail_tab_order
                && page.findViewById(R.id.pb_qq_order_code) != null
                && "10009001".equals(text(page.getWindow().getDecorView(), R.id.pb_qq_order_code)));
        assertEquals("10009001", PbGlobalData.getInstance().getCurrentOption().ContractID);
        assertEquals("50ETF购12月2800", text(page.getWindow().getDecorView(), R.id.pb_qq_order_name));
        assertEquals("0.1250", text(page.getWindow().getDecorView(), R.id.pb_qq_order_price));
    }

    @Test
    public void ordersCancelWithAndWithoutConfirmationAndTimeout() throws Exception {
        PbTradeDetailActivity page = openTradePage();
        page.setOrderPageChecked(2);
        idle();
        ListView list = listOf(page, PbQQTradeWTFragment.class);
        waitFor("today's orders", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // newest first: 1003 is reported (cancellable), 1002 filled
        assertEquals("1003", row(list, 0).getAsString("65"));
        View cancellable = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, cancellable.findViewById(R.id.pb_qq_wt_cancel).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.pb_qq_wt_cancel).getVisibility());

        cancellable.findViewById(R.id.pb_qq_wt_cancel).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        String details = allTexts(confirm.getWindow().getDecorView());
        assertTrue(details, details.contains("撤单确认") && details.contains("1003") && details.contains("50ETF沽12月2800"));
        confirm.findViewById(R.id.btn_alert_pos).performClick();
        waitFor("cancel toast", () -> "撤单请求已发送成功".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("list resynced", () -> "4".equals(row(list, 0).getAsString("156")));
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.pb_qq_wt_cancel).getVisibility());

        // with confirmation off the cancel goes at once
        PbPreferenceEngine.getInstance().saveBoolean("MySettingConfig", "Is_XDCDFS_Set_QQ", false);
        try {
            PbJYDataManager.getInstance().Request_WT(-1, 902203, 902203, "SHQQ", "10009001", "0", "0", "2",
                    "0.0100", "A880010010", "20871", "0", "0");
            waitFor("new order shown", () -> list.getAdapter().getCount() == 4 && "1".equals(row(list, 0).getAsString("156")));
            ShadowToast.reset();
            Dialog before = ShadowDialog.getLatestDialog();
            list.getAdapter().getView(0, null, list).findViewById(R.id.pb_qq_wt_cancel).performClick();
            waitFor("cancelled at once", () -> "4".equals(row(list, 0).getAsString("156")));
            assertTrue(ShadowDialog.getLatestDialog() == before || !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            PbPreferenceEngine.getInstance().saveBoolean("MySettingConfig", "Is_XDCDFS_Set_QQ", true);
        }

        // a request while the connection is down ends in the timeout dialog
        PbTradeService.getInstance().dropConnection();
        idle();
        page.findViewById(R.id.pb_trade_detail_refresh).performClick();
        waitFor("timeout dialog", () -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing()
                && allTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("提示"));
    }

    @Test
    public void dealsReloadOnPushesAndAFilledOrderReachesEveryList() throws Exception {
        PbTradeDetailActivity page = openTradePage();
        page.setOrderPageChecked(3);
        idle();
        ListView deals = listOf(page, PbQQTradeChengJiaoFragment.class);
        waitFor("today's deals", () -> deals.getAdapter() != null && deals.getAdapter().getCount() == 2);
        View dealRow = deals.getAdapter().getView(0, null, deals);
        assertEquals("50ETF购12月2800", text(dealRow, R.id.pb_qq_cj_name));
        assertEquals("买开", text(dealRow, R.id.pb_qq_cj_direction));

        // buy 1 at 0.13 crosses the latest 0.1250: it fills at once
        int req = PbJYDataManager.getInstance().Request_WT(-1, 902202, 902202, "SHQQ", "10009001", "0", "0", "1",
                "0.1300", "A880010010", "20871", "0", "0");
        assertTrue(req > 0);
        waitFor("deal pushed", () -> deals.getAdapter().getCount() == 3);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("entrust pop-up", pop);
        String popText = text(pop.getContentView(), R.id.qh_pop_msg);
        assertTrue(popText, popText.contains("买开1手") && popText.contains("委托号:"));

        page.setOrderPageChecked(2);
        idle();
        ListView orders = listOf(page, PbQQTradeWTFragment.class);
        waitFor("filled order listed", () -> orders.getAdapter() != null && orders.getAdapter().getCount() == 4
                && "3".equals(row(orders, 0).getAsString("156")));

        page.setOrderPageChecked(1);
        idle();
        ListView positions = page.findViewById(R.id.pb_qq_position_list);
        waitFor("position follows", () -> positions.getAdapter().getCount() > 0
                && "11".equals(row(positions, 0).getAsString("currentNum")));
    }

    private static String allTexts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }
}

/*
 * Runs PbKJFSManager's quick reverse, a close leg followed by an open leg, against the trade
 * service after a real login through PbTradeLoginActivity. setUp sets the auto-cancel time and
 * split size preferences, logs in, opens the trade detail page and keeps that page's handler for
 * startKjFs. The tests read the orders numbered from 1004 on, the progress dialog, the latest
 * toast and the error dialog. They check that the open leg goes out only after every close chunk
 * fills, that a pending reverse refuses a second start, that the timer cancels unfilled chunks,
 * and that an order error stops the remaining chunks. tearDown destroys the page before logging
 * out and resetting the service, so tests do not share orders.
 */
package com.galrero.pbmobile.trade;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.galrero.commutils.fileutils.PbPreferenceEngine;
import com.galrero.pbmobile.PbApplication;
import com.galrero.pbmobile.R;
import com.galrero.pbmobile.customui.PbHandler;
import com.galrero.pbmobile.trade.tradedetailpages.PbTradeDetailActivity;
import com.galrero.tradeunit.PbTradeService;
import com.galrero.uimanager.data.PbGlobalData;
import com.galrero.uimanager.data.PbJYDataManager;
import com.galrero.uimanager.data.PbTradeLocalRecord;
import com.galrero.uimanager.uicontroll.PbUIManager;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Quick reverse on account 88001001 (10 long 10009001, latest 0.125; 5 short 10009002) via the trade page's handler. */
@RunWith(RobolectricTestRunner.class)
public class PbKJFSManagerTest {
    /**
     * The handler of the trade detail page on top; startKjFs gets it so the manager's messages
     * reach that page.
     */
    private PbHandler handler;
    private ActivityController<PbTradeDetailActivity> page;

    @Before
    public void setUp() {
        PbApplication.APP_STATUS = 1;
        PbGlobalData.getInstance().setNetWorkStatus(true);
        PbTradeService.getInstance().reset();
        // Auto-cancel after 1 s and split count 0. With 0, the first test sends each leg as one
        // order of 10; later tests raise the split count.
        setPref("KJFS_ZDCD_TIME_QQ", 1);
        setPref("DEFAULT_CHAIDAN_NUM_QQ", 0);
        PbTradeLoginActivity login = Robolectric.buildActivity(PbTradeLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.pb_trade_login_account)).setText("88001001");
        ((EditText) login.findViewById(R.id.pb_trade_login_password)).setText("123456");
        login.findViewById(R.id.pb_trade_login_btn).performClick();
        // Runs the login reply on the main looper so the login page has started the next activity
        // before it is read.
        idle();
        Intent next = shadowOf(login).getNextStartedActivity();
        // Building from the intent the login page started gives the trade page the same extras a
        // real navigation would.
        page = Robolectric.buildActivity(PbTradeDetailActivity.class, next).setup();
        idle();
        PbUIManager ui = PbUIManager.getInstance();
        handler = (PbHandler) ui.getUIListener(ui.getTopPageId()).getHandler();
    }

    @After
    public void tearDown() throws InterruptedException {
        page.pause().stop().destroy(); // drops the page's pending refresh tasks
        // Gives work still running on other threads time to post back, then drains it, before the
        // account is logged out.
        Thread.sleep(300);
        idle();
        PbJYDataManager.getInstance().logoutAccount(PbJYDataManager.getInstance().getCurrentCid());
        PbTradeService.getInstance().reset();
    }

    private static void setPref(String key, int value) {
        PbPreferenceEngine.getInstance().saveInt("MySettingConfig", key, value);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 rounds of 50 ms (about 10 s), draining the looper each round, then asserts
     * one final evaluation with the given message.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(what, condition.call());
    }

    /**
     * Builds an SHQQ order of quantity 10. Per the tests' comments, side "1" is sell and "0" is
     * buy, and kp "1" is close and "0" is open.
     */
    private static PbTradeLocalRecord rec(String code, String side, String kp, String price) {
        PbTradeLocalRecord r = new PbTradeLocalRecord();
        r.mMarketCode = "SHQQ"; r.mStockCode = code; r.mMMLB = side; r.mKPBZ = kp; r.mWTSL = "10"; r.mWTPrice = price;
        r.mGDZH = "A880010010"; r.mXWH = "20871"; r.mBDFlag = "0"; r.mSJType = "0";
        return r;
    }

    private void start(PbTradeLocalRecord close, PbTradeLocalRecord open) {
        PbKJFSManager.getInstance().startKjFs(0, 0, close, open, PbJYDataManager.getInstance().getCurrentCid(), handler);
    }

    /** today's orders from 1004 on (GetDRWT_ORIGNAL_DATA) as "status,open-close,quantity" */
    private static String newOrders() {
        StringBuilder sb = new StringBuilder();
        // Rows numbered below 1004 are left out of the result. For example, a single filled
        // sell-close of 10 yields "3,1,10".
        for (Object o : (JSONArray) PbJYDataManager.getInstance().getCurrentTradeData().GetDRWT_ORIGNAL_DATA().get("data")) {
            JSONObject row = (JSONObject) o;
            // Integer.parseInt throws if a row lacks the number field, which fails the test.
            if (Integer.parseInt(row.getAsString("65")) >= 1004) {
                sb.append(sb.length() > 0 ? "|" : "").append(row.getAsString("156")).append(',')
                        .append(row.getAsString("117")).append(',').append(row.getAsString("130"));
            }
        }
        return sb.toString();
    }

    @Test
    public void filledCloseLegSendsOpenLeg() throws Exception {
        // sell-close at 0.12 crosses 0.125 and fills; then the sell-open goes out and fills too
        start(rec("10009001", "1", "1", "0.1200"), rec("10009001", "1", "0", "0.1200"));
        assertTrue("progress dialog", ShadowDialog.getLatestDialog().isShowing());
        // The close row comes before the open row, and both show status 3.
        waitFor("close then open leg filled", () -> "3,1,10|3,0,10".equals(newOrders()));
        // openRecord is cleared when the open leg's replies are in
        waitFor("first reverse over", () -> !ShadowDialog.getLatestDialog().isShowing()
                && ReflectionHelpers.getField(PbKJFSManager.getInstance(), "openRecord") == null);
        // split into 4,4,2: the open leg waits for every close chunk
        setPref("DEFAULT_CHAIDAN_NUM_QQ", 4);
        start(rec("10009001", "0", "1", "0.1300"), rec("10009001", "0", "0", "0.1300"));
        waitFor("chunks", () -> "3,1,10|3,0,10|3,1,4|3,1,4|3,1,2|3,0,4|3,0,4|3,0,2".equals(newOrders()));
        waitFor("progress dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void splitCloseLegWithoutFillIsCancelledByTimerAndSecondStartRefused() throws Exception {
        setPref("DEFAULT_CHAIDAN_NUM_QQ", 4);
        // sell-close at 0.20 does not cross 0.125: the chunks stay reported
        start(rec("10009001", "1", "1", "0.2000"), rec("10009001", "1", "0", "0.1200"));
        // Each chunk stays at status 1, so the close leg never completes and the open leg is held
        // back.
        waitFor("chunks 4,4,2 reported", () -> "1,1,4|1,1,4|1,1,2".equals(newOrders()));
        // A second start while the first reverse is pending must be refused with the toast text
        // checked below.
        start(rec("10009001", "1", "1", "0.1200"), rec("10009001", "1", "0", "0.1200"));
        assertEquals("之前的快捷反手还未完成，请稍后再操作！", ShadowToast.getTextOfLatestToast());
        // KJFS_ZDCD_TIME_QQ 1 s (+3 s when splitting) after the last reply
        waitFor("cancelled by the timer", () -> "4,1,4|4,1,4|4,1,2".equals(newOrders()));
        // The extra 800 ms shows that no open-leg order follows the cancellation.
        Thread.sleep(800);
        idle();
        assertEquals("no open leg", "4,1,4|4,1,4|4,1,2", newOrders());
    }

    @Test
    public void orderErrorShowsDialogAndStopsRemainingChunks() throws Exception {
        // The open leg has quantity 28, and 28 split by 6 is 6, 6, 6, 6 and 4 (4×6+4). Only 5 are
        // held short, so a chunk of 6 is refused.
        setPref("DEFAULT_CHAIDAN_NUM_QQ", 6);
        // buy-close of the 5 short 10009002 in chunks 6,6,6,6,4: a 6 is refused, only the last 4 would pass
        PbTradeLocalRecord open = rec("10009002", "0", "0", "0.0100");
        open.mWTSL = "28";
        start(rec("10009002", "0", "1", "0.0100"), open);
        // The expected alert message appears in the latest dialog, which must be showing.
        waitFor("error dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.tv_alert_msg) != null
                    && "可平仓数量不足".equals(((TextView) d.findViewById(R.id.tv_alert_msg)).getText().toString());
        });
        Thread.sleep(800);
        idle();
        // An empty result means the refused chunk left no order row and none of the later chunks,
        // including the final 4, were sent.
        assertEquals("no chunk after the error", "", newOrders());
    }
}

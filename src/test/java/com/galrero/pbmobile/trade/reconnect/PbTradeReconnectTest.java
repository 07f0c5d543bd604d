/*
 * Robolectric tests of the trade reconnect chain in PbTradeNetworkManager, driven by the simulated
 * PbTradeService: a dropped connection, retries with their wait, the disconnect dialog,
 * connectivity broadcasts and an invalid cid. Each test logs in through the real login page, opens
 * the trade detail page and records in head every text the status line takes. last() and msg()
 * read that line and the showing alert. Chains run on background threads, so waitFor alternates
 * sleeps with draining the main looper, and wake interrupts a chain thread that is sleeping
 * between attempts. The managers are singletons, so setUp and tearDown clear chains and tasks that
 * earlier tests left behind.
 */
package com.galrero.pbmobile.trade.reconnect;

import android.app.Dialog;
import android.content.*;
import android.net.*;
import android.os.Looper;
import android.text.*;
import android.view.View;
import android.widget.*;

import com.galrero.pbmobile.*;
import com.galrero.pbmobile.customui.PbHandler;
import com.galrero.pbmobile.trade.PbTradeLoginActivity;
import com.galrero.pbmobile.trade.tradedetailpages.PbTradeDetailActivity;
import com.galrero.pbmobile.trade.utils.PbTradeUtils;
import com.galrero.pbmobile.utils.PbFrequencyControlUtils;
import com.galrero.pbmobile.web.PbWebViewActivity;
import com.galrero.tradeunit.PbTradeService;
import com.galrero.uimanager.data.*;
import com.galrero.uimanager.uicontroll.PbUIManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;
import java.util.concurrent.Callable;

import static com.galrero.pbmobile.trade.reconnect.PbTradeNetworkManager.CONNECT_TYPE.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PbTradeReconnectTest {
    /**
     * These singletons outlive each test, which is why setUp and tearDown clear their reconnect
     * and page tasks.
     */
    static final PbTradeNetworkManager NM = PbTradeNetworkManager.getInstance();
    static final PbTradeService TS = PbTradeService.getInstance();
    static final PbJYDataManager JY = PbJYDataManager.getInstance();
    /**
     * The status line's texts in order, one entry for each change, filled by the watcher in
     * open().
     */
    final List<String> head = new ArrayList<>();
    ActivityController<PbTradeLoginActivity> loginPage;
    ActivityController<PbTradeDetailActivity> tradePage;
    PbTradeLoginActivity login;
    PbTradeDetailActivity page;
    /**
     * The cid of the account that open() logged in, and the one the reconnect chains are checked
     * for.
     */
    int cid;

    @Before
    public void setUp() throws Exception {
        PbApplication.APP_STATUS = 1;
        TS.reset();
        // Up to 100 rounds, each waking any sleeping chain thread, sleeping 100 ms and draining
        // the looper, until no thread has the manager in its stack.
        for (int i = 0; i < 100 && chainRunning(); i++) { wake(); Thread.sleep(100); idle(); } // ends chains left by earlier tests
        tasks().clear();
        pageTasks().clear(); // tasks of earlier tests' pages
        // The sentinel "-" lets the wait below tell that the resume check has run, because it
        // changes the value to "".
        ReflectionHelpers.setField(NM, "lastMessage", "-"); // the resume check sets it to ""
        open();
        waitFor("resume check", () -> "".equals(ReflectionHelpers.getField(NM, "lastMessage")));
        idle();
    }

    /**
     * Fills in the account and password, clicks login, then builds the trade page from the intent
     * that the login page started.
     */
    void open() {
        loginPage = Robolectric.buildActivity(PbTradeLoginActivity.class).setup();
        login = loginPage.get();
        login.<EditText>findViewById(R.id.pb_trade_login_account).setText("88001001");
        login.<EditText>findViewById(R.id.pb_trade_login_password).setText("123456");
        login.findViewById(R.id.pb_trade_login_btn).performClick();
        idle();
        // The login click must have started an activity by now, because its intent is taken from
        // the shadow and not built here.
        tradePage = Robolectric.buildActivity(PbTradeDetailActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        page = tradePage.get();
        // The watcher is attached after setup, so only status texts set from this point on reach
        // head.
        cid = JY.getCurrentCid();
        ((TextView) page.findViewById(R.id.pb_trade_detail_status)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // The text is copied into a String because the Editable keeps changing after this
            // call.
            public void afterTextChanged(Editable s) { head.add("" + s); }
        });
    }

    @After
    public void tearDown() throws Exception {
        pageTasks().clear();
        Thread.sleep(300); // refreshes already handed to the main thread run before the logout
        idle();
        // The account is logged out only after pending work has run, and any reconnect task left
        // for it is then cleared so it does not reach the next test.
        JY.logoutAccount(cid);
        tasks().clear();
    }

    @Test
    public void dropRetriesReconnectNetworkAndInvalidCid() throws Exception {
        // After a drop, the chain sets CONNECTING for each attempt and then PREPARE_NEXT_CONNECT
        // while it waits.
        TS.dropConnection();
        waitFor("attempt 1", () -> Collections.frequency(head, CONNECTING) == 1 && last().equals(PREPARE_NEXT_CONNECT));
        // While a chain is waiting, order requests are refused without a dialog, since false is
        // passed.
        assertFalse(PbTradeUtils.checkNetWorkBeforeWtRequest(false, null));
        for (int n = 2; n <= 3; n++) {
            // wake() works as the condition: polling goes on until a sleeping chain thread is
            // found and interrupted, which ends the wait early.
            waitFor("waiting", PbTradeReconnectTest::wake);
            int k = n;
            waitFor("attempt " + n, () -> Collections.frequency(head, CONNECTING) == k);
        }
        // After the third attempt fails, the alert names the cid and the status line ends on
        // DISCONNECTED.
        waitFor("dialog", () -> msg().equals(DISCONNECTED + "cid=" + cid) && last().equals(DISCONNECTED));

        TS.restoreConnection();
        // Confirming the dialog once the service is back starts a connection that clears the
        // status line.
        click(R.id.btn_alert_pos);
        waitFor("cleared", () -> last().isEmpty() && PbTradeUtils.checkNetWorkBeforeWtRequest(false, null));

        head.clear();
        PbUIManager ui = PbUIManager.getInstance(); // an order timeout: a chain and the net error dialog
        ((PbHandler) ui.getUIListener(ui.getTopPageId()).getHandler()).dispatchNetMsg(-2000, 1, 1, cid);
        idle();
        // The error alert appears at once, before any chain step has run.
        assertEquals("交易连接出错", msg());
        waitFor("chain", () -> head.contains(CONNECTING));
        click(R.id.btn_alert_pos); // a progress until 6011
        // Finds the progress dialog by its loading_text view, so other shown dialogs are not
        // picked.
        Dialog p = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.loading_text) != null).findAny().get();
        waitFor("6011", () -> !p.isShowing());

        ConnectivityManager cm = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // A null active network is broadcast as a lost connection, and the status changes on the
        // same looper drain, so no wait is needed.
        network(cm, null);
        assertEquals(NETWORK_UNAVAILABLE, last());
        assertFalse(PbTradeUtils.checkNetWorkBeforeWtRequest(false, null));
        head.clear();
        // Restoring the original network info starts a new chain, which ends with the status line
        // cleared.
        network(cm, net);
        waitFor("new chain", () -> head.contains(CONNECTING) && last().isEmpty());

        // An invalid cid shows only the logout choice, with the positive button hidden.
        TS.invalidateCid(cid);
        waitFor("logout only", () -> msg().equals(PbTradeNetworkManager.CID_USELESS + "cid=" + cid));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_pos).getVisibility());
        click(R.id.btn_alert_neg);
        // Logging out from that dialog finishes the trade page and leaves the login page on top of
        // the activity stack.
        assertTrue(page.isFinishing());
        assertSame(login, PbActivityStack.getInstance().currentActivity());
    }

    @Test
    public void retriesLeftGateOf20sAndInvalidCid() throws Exception {
        // With no handler, the outcomes never come back, so the chain only moves forward through
        // onTimeOutMsg.
        JY.setHandler(null); // the 6011 outcomes are lost
        NM.checkNetworkAndReconnect(cid, 3, 3);
        for (int left = 2; left >= 0; left--) {
            int k = left;
            // Waits until the task for the cid reports k retries left, read by reflection, before
            // failing that step.
            waitFor(left + " left", () -> tasks().containsKey(cid) && (int) ReflectionHelpers.getField(tasks().get(cid), "retriesLeft") == k);
            NM.onTimeOutMsg(cid, 6011); // a failed step goes on while retries are left
        }
        // Once no retries are left, the disconnect dialog is shown.
        waitFor("dialog", () -> msg().equals(DISCONNECTED + "cid=" + cid));
        TS.invalidateCid(cid);
        int shown = shown();
        // A new request within 20 s of the last attempt is ignored: one second later the number of
        // shown dialogs is unchanged.
        NM.checkNetworkAndReconnect(cid, 3, 3);
        Thread.sleep(1000);
        idle();
        assertEquals(shown, shown()); // within 20 s
        Object task = tasks().get(cid);
        // Moving lastAttemptTime back by 20000 ms stands for 20 s having passed, so the next call
        // goes through the gate.
        task.getClass().getDeclaredField("lastAttemptTime").setLong(task, System.currentTimeMillis() - 20_000);
        NM.checkNetworkAndReconnect(cid, 3, 3);
        waitFor("-38 at 20 s", () -> msg().startsWith(PbTradeNetworkManager.CID_USELESS));
    }

    @Test
    public void logoutInTheDialogOfAnotherAccountLogsThatAccountOut() throws Exception {
        // A second login becomes the current account while the first stays logged in.
        int other = JY.Request_Login("6", "88001002", "654321", 0, 0);
        idle();
        assertEquals(other, JY.getCurrentCid());
        TS.invalidateCid(cid);
        waitFor("logout only", () -> msg().equals(PbTradeNetworkManager.CID_USELESS + "cid=" + cid));
        click(R.id.btn_alert_neg);
        // Both results are captured before the other account is logged out, and the assertion
        // comes after, so the other account is logged out even when it fails.
        String out = (JY.getUserByCid(cid) == null) + " " + (JY.getUserByCid(other) == null);
        JY.logoutAccount(other);
        assertEquals("the dialog's account out, the current one kept", "true false", out);
    }

    @Test
    public void orderTabShowsTheStatusLineAfterABackgroundRoundTrip() throws Exception {
        page.setOrderPageChecked(PbTradeDetailActivity.PAGE_ORDER);
        // The order tab is selected before a full background and foreground round trip of the
        // page.
        tradePage.pause().stop().restart().start().resume();
        idle();
        head.clear();
        TS.dropConnection();
        waitFor("attempt 1", () -> head.contains(CONNECTING) && last().equals(PREPARE_NEXT_CONNECT));
        // Right after the drop, the status line is visible on the order tab.
        assertEquals(View.VISIBLE, page.findViewById(R.id.pb_trade_detail_status).getVisibility());
        TS.restoreConnection();
        waitFor("waiting", PbTradeReconnectTest::wake);
        waitFor("back", () -> last().isEmpty());
        // Once the connection is back and the status is cleared, the line is hidden again.
        assertEquals(View.GONE, page.findViewById(R.id.pb_trade_detail_status).getVisibility());
    }

    @Test
    public void pagesOpenedAfterTheRegisteringPageIsGoneHearTheNetwork() throws Exception {
        // an in-app restart closes every page, the login page that registered the receiver among them;
        // then a web page opens and closes before the login and trade pages open again
        JY.logoutAccount(cid);
        tradePage.pause().stop().destroy();
        loginPage.pause().stop().destroy();
        Robolectric.buildActivity(PbWebViewActivity.class).setup().pause().stop().destroy();
        open();
        // Exactly one connectivity receiver must be registered on the application after the pages
        // are rebuilt, neither none nor a duplicate.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)).count());

        network((ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE), null);
        assertFalse(PbGlobalData.getInstance().getNetWorkStatus());
        assertEquals(NETWORK_UNAVAILABLE, last());
        // With true, the refusal also shows the hint dialog, whose text is read from the first
        // child of its content view.
        assertFalse(PbTradeUtils.checkNetWorkBeforeWtRequest(true, null));
        assertEquals("交易连接断开，请稍后再试!", "" + ((TextView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0)).getText());
    }

    /**
     * Sets the shadow's active network info and broadcasts the change, then drains the looper so
     * the receivers run.
     */
    void network(ConnectivityManager cm, NetworkInfo info) {
        shadowOf(cm).setActiveNetworkInfo(info);
        page.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /**
     * Reconnect tasks keyed by cid, read by reflection from the manager's private field.
     */
    static Map<Integer, Object> tasks() throws Exception { return (Map) ReflectionHelpers.getField(NM, "reconnectTasks"); }

    /**
     * The pending page tasks of PbFrequencyControlUtils, read by reflection.
     */
    static Map<Integer, Object> pageTasks() { return ReflectionHelpers.getField(PbFrequencyControlUtils.getInstance(), "taskMap"); }

    /**
     * True while any thread has the manager class in its stack trace, which is how a running chain
     * is detected.
     */
    static boolean chainRunning() {
        return Thread.getAllStackTraces().values().stream().anyMatch(t -> Arrays.toString(t).contains("PbTradeNetworkManager"));
    }

    static boolean wake() { // ends the 10 s sleep between two attempts
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            if (e.getKey().getState() == Thread.State.TIMED_WAITING && Arrays.toString(e.getValue()).contains("PbTradeNetworkManager")) {
                e.getKey().interrupt();
                return true;
            }
        return false;
    }

    static int shown() { return ShadowDialog.getShownDialogs().size(); }
    /**
     * Returns "-" when nothing is recorded, which keeps it distinct from "", a cleared status
     * line.
     */
    String last() { return head.isEmpty() ? "-" : head.get(head.size() - 1); }

    /**
     * Returns "" when there is no dialog, the dialog is not showing, or it has no tv_alert_msg
     * view.
     */
    static String msg() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView v = d != null && d.isShowing() ? d.findViewById(R.id.tv_alert_msg) : null;
        return v == null ? "" : "" + v.getText();
    }

    /**
     * Clicks a view in the latest dialog, then drains the looper so the click's effects run.
     */
    static void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Checks once before sleeping, then at most 200 more times, 50 ms apart (about 10 s plus
     * looper time), and fails with the given label.
     */
    static void waitFor(String what, Callable<Boolean> c) throws Exception {
        boolean ok = c.call();
        for (int i = 0; i < 200 && !ok; i++) { Thread.sleep(50); idle(); ok = c.call(); }
        assertTrue(what, ok);
    }
}

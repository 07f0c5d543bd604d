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
import com.galrero.tradeunit.PbTradeService;
import com.galrero.uimanager.data.*;
import com.galrero.uimanager.uicontroll.PbUIManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.*;

import static com.galrero.pbmobile.trade.reconnect.PbTradeNetworkManager.CONNECT_TYPE.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7 on the stand-in's logged-in options account 88001001. */
@RunWith(RobolectricTestRunner.class)
public class PbTradeReconnectTest {
    static final PbTradeNetworkManager NM = PbTradeNetworkManager.getInstance();
    final List<String> head = new ArrayList<>(); // texts shown in the trade page head
    PbTradeLoginActivity login;
    PbTradeDetailActivity page;
    int cid;

    @Before
    public void setUp() throws Exception {
        PbApplication.APP_STATUS = 1;
        PbGlobalData.getInstance().setNetWorkStatus(true);
        PbTradeService.getInstance().reset();
        tasks().clear();
        login = Robolectric.buildActivity(PbTradeLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.pb_trade_login_account)).setText("88001001");
        ((EditText) login.findViewById(R.id.pb_trade_login_password)).setText("123456");
        login.findViewById(R.id.pb_trade_login_btn).performClick();
        idle();
        page = Robolectric.buildActivity(PbTradeDetailActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        cid = PbJYDataManager.getInstance().getCurrentCid();
        ((TextView) page.findViewById(R.id.pb_trade_detail_status)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { head.add(s.toString()); }
        });
        settle(); // the resume check has run
    }

    @After
    public void tearDown() throws Exception {
        Thread t = sleeper();
        if (t != null) t.interrupt();
        PbJYDataManager.getInstance().logoutAccount(cid);
        PbTradeService.getInstance().reset();
        tasks().clear();
    }

    @Test
    public void dropRetriesReconnectNetworkAndInvalidCid() throws Exception {
        PbTradeService.getInstance().dropConnection();
        idle();
        waitFor("attempt 1", () -> count(CONNECTING) == 1 && last().equals(PREPARE_NEXT_CONNECT));
        assertTrue(NM.isTradeInReconnectState(cid));
        assertFalse(PbTradeUtils.checkNetWorkBeforeWtRequest(false, null));
        for (int n = 2; n <= 3; n++) { // cuts the 10 s waits short
            Thread[] t = new Thread[1];
            waitFor("waiting", () -> (t[0] = sleeper()) != null);
            t[0].interrupt();
            int k = n;
            waitFor("attempt " + n, () -> count(CONNECTING) == k);
        }
        waitFor("dialog", () -> msg().equals(DISCONNECTED + "cid=" + cid));
        assertEquals(DISCONNECTED, last());

        PbTradeService.getInstance().restoreConnection();
        click(R.id.btn_alert_pos);
        waitFor("status cleared", () -> last().isEmpty() && !NM.isTradeInReconnectState(cid));
        assertTrue(PbTradeUtils.checkNetWorkBeforeWtRequest(true, null));

        // an order timeout (-2000): the net error dialog; its reconnect shows a progress until 6011
        int top = PbUIManager.getInstance().getTopPageId();
        ((PbHandler) PbUIManager.getInstance().getUIListener(top).getHandler()).dispatchNetMsg(-2000, top, top, cid);
        idle();
        assertEquals("交易连接出错", msg());
        assertTrue(PbGlobalData.getInstance().getJYCidArray().contains(cid));
        click(R.id.btn_alert_pos);
        Dialog progress = ShadowDialog.getLatestDialog();
        for (Dialog d : ShadowDialog.getShownDialogs()) System.out.println("DBG " + d + " " + d.isShowing() + " " + (d.findViewById(R.id.tv_alert_msg) == null ? "-" : ((TextView) d.findViewById(R.id.tv_alert_msg)).getText()));
        System.out.println("DBG latest " + progress + " head " + head);
        assertNull(progress.findViewById(R.id.tv_alert_msg));
        waitFor("6011 ends it", () -> !progress.isShowing() && !PbGlobalData.getInstance().getJYCidArray().contains(cid));

        network(false);
        assertEquals(NETWORK_UNAVAILABLE, last());
        assertFalse(PbTradeUtils.checkNetWorkBeforeWtRequest(false, null));
        int lost = head.size();
        network(true);
        waitFor("new chain", () -> head.subList(lost, head.size()).contains(CONNECTING) && last().isEmpty());

        PbTradeService.getInstance().invalidateCid(cid);
        idle();
        waitFor("logout-only dialog", () -> msg().equals(PbTradeNetworkManager.CID_USELESS + "cid=" + cid));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_pos).getVisibility());
        click(R.id.btn_alert_neg);
        assertTrue(page.isFinishing());
        assertEquals(-1, PbJYDataManager.getInstance().getCurrentCid());
        assertSame(login, PbActivityStack.getInstance().currentActivity());
    }

    @Test
    public void gateOf20sAndInvalidCid() throws Exception {
        PbTradeService.getInstance().invalidateCid(cid);
        idle();
        waitFor("-38", () -> msg().equals(PbTradeNetworkManager.CID_USELESS + "cid=" + cid));
        int shown = ShadowDialog.getShownDialogs().size();
        NM.checkNetworkAndReconnect(cid, 3, 3);
        settle();
        assertEquals("dropped within 20 s", shown, ShadowDialog.getShownDialogs().size());
        field("lastAttemptTime").setLong(tasks().get(cid), System.currentTimeMillis() - 20_000);
        NM.checkNetworkAndReconnect(cid, 3, 3);
        waitFor("through at 20 s", () -> ShadowDialog.getShownDialogs().size() == shown + 1);
        field("lastAttemptTime").setLong(tasks().get(cid), System.currentTimeMillis() - 26_000);
        NM.onTradePageResume(); // stale task: WTCheckTradeAccountActive answers -38
        waitFor("-38 on resume", () -> ShadowDialog.getShownDialogs().size() == shown + 2);
    }

    @Test
    public void retriesLeft() throws Exception {
        PbJYDataManager.getInstance().setHandler(null); // the 6011 outcomes are lost
        NM.checkNetworkAndReconnect(cid, 3, 3);
        for (int left = 2; left >= 0; left--) {
            int k = left;
            waitFor(left + " left", () -> tasks().containsKey(cid) && field("retriesLeft").getInt(tasks().get(cid)) == k);
            NM.onTimeOutMsg(cid, 6011); // a failed step goes on while retries are left
        }
        waitFor("dialog", () -> msg().equals(DISCONNECTED + "cid=" + cid));
        // reconnect in the dialog: one attempt; when it fails the dialog is back at once
        PbTradeService.getInstance().dropConnection();
        Dialog before = ShadowDialog.getLatestDialog();
        click(R.id.btn_alert_pos);
        waitFor("dialog again", () -> ShadowDialog.getLatestDialog() != before && msg().startsWith(DISCONNECTED));
        assertNull(sleeper());
    }

    void network(boolean up) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    static Map<Integer, Object> tasks() throws Exception {
        Field f = PbTradeNetworkManager.class.getDeclaredField("reconnectTasks");
        f.setAccessible(true);
        return (Map) f.get(NM);
    }

    Field field(String name) throws Exception {
        Field f = tasks().get(cid).getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The pool thread sleeping between two attempts. */
    static Thread sleeper() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            if (e.getKey().getState() == Thread.State.TIMED_WAITING)
                for (StackTraceElement f : e.getValue())
                    if (f.getClassName().equals(PbTradeNetworkManager.class.getName())) return e.getKey();
        return null;
    }

    int count(String s) { return Collections.frequency(head, s); }

    String last() { return head.isEmpty() ? "-" : head.get(head.size() - 1); }

    static String msg() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView v = d == null || !d.isShowing() ? null : d.findViewById(R.id.tv_alert_msg);
        return v == null ? "" : v.getText().toString();
    }

    static void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) { Thread.sleep(50); idle(); }
    }

    interface Check { boolean ok() throws Exception; }

    static void waitFor(String what, Check c) throws Exception {
        for (int i = 0; i < 200 && !c.ok(); i++) { Thread.sleep(50); idle(); }
        assertTrue(what, c.ok());
    }
}

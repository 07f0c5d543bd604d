package com.galrero.pbmobile.trade.reconnect;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galrero.pbmobile.PbActivityStack;
import com.galrero.pbmobile.PbApplication;
import com.galrero.pbmobile.R;
import com.galrero.pbmobile.customui.PbHandler;
import com.galrero.pbmobile.trade.PbTradeLoginActivity;
import com.galrero.pbmobile.trade.tradedetailpages.PbTradeDetailActivity;
import com.galrero.pbmobile.trade.utils.PbTradeUtils;
import com.galrero.tradeunit.PbTradeService;
import com.galrero.uimanager.data.PbGlobalData;
import com.galrero.uimanager.data.PbJYDataManager;
import com.galrero.uimanager.uicontroll.PbUIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static com.galrero.pbmobile.trade.reconnect.PbTradeNetworkManager.CONNECT_TYPE.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7 on the stand-in's logged-in options account 88001001. */
@RunWith(RobolectricTestRunner.class)
public class PbTradeReconnectTest {
    private static final PbTradeNetworkManager NM = PbTradeNetworkManager.getInstance();
    private final List<String> head = new ArrayList<>();
    private PbTradeLoginActivity login;
    private PbTradeDetailActivity page;
    private int cid;

    @Before
    public void setUp() throws Exception {
        PbApplication.APP_STATUS = 1;
        PbGlobalData.getInstance().setNetWorkStatus(true);
        PbTradeService.getInstance().reset();
        PbJYDataManager.getInstance().setHandler(null);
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
        waitFor("resume check", () -> head.contains(NONE)); // WTCheckTradeAccountActive answered -8888
    }

    @After
    public void tearDown() throws Exception {
        Thread t = sleeper();
        if (t != null) t.interrupt();
        if (PbJYDataManager.getInstance().getCurrentCid() > 0) PbJYDataManager.getInstance().logoutAccount(cid);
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
        for (int n = 2; n <= 3; n++) { // skip the 10 s sleeps between attempts
            Thread[] t = new Thread[1];
            waitFor("waiting", () -> (t[0] = sleeper()) != null);
            t[0].interrupt();
            int k = n;
            waitFor("attempt " + n, () -> count(CONNECTING) == k);
        }
        waitFor("dialog", () -> msg().equals(DISCONNECTED + "cid=" + cid));
        assertEquals(DISCONNECTED, last());
        assertFalse(NM.isTradeInReconnectState(cid));

        PbTradeService.getInstance().restoreConnection();
        click(R.id.btn_alert_pos);
        waitFor("status cleared", () -> last().isEmpty() && !NM.isTradeInReconnectState(cid));
        assertTrue(PbTradeUtils.checkNetWorkBeforeWtRequest(true, null));

        // an order timeout (-2000): the net error dialog; its reconnect waits in a progress for 6011
        PbHandler h = (PbHandler) PbUIManager.getInstance().getUIListener(PbUIManager.getInstance().getTopPageId()).getHandler();
        h.dispatchNetMsg(-2000, 1, 1, cid);
        waitFor("net error dialog", () -> msg().equals("交易连接出错"));
        assertTrue(PbGlobalData.getInstance().getJYCidArray().contains(cid));
        click(R.id.btn_alert_pos);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("6011 closes the progress", () -> !progress.isShowing()
                && !PbGlobalData.getInstance().getJYCidArray().contains(cid));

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
        for (int i = 0; i < 20; i++) { Thread.sleep(50); idle(); }
        assertEquals("dropped within 20 s", shown, ShadowDialog.getShownDialogs().size());
        field("lastAttemptTime").setLong(tasks().get(cid), System.currentTimeMillis() - 20_000);
        NM.checkNetworkAndReconnect(cid, 3, 3);
        waitFor("goes through at 20 s", () -> ShadowDialog.getShownDialogs().size() == shown + 1);
        field("lastAttemptTime").setLong(tasks().get(cid), System.currentTimeMillis() - 26_000);
        NM.onTradePageResume(); // a stale task: WTCheckTradeAccountActive answers -38
        waitFor("-38 on resume", () -> ShadowDialog.getShownDialogs().size() == shown + 2);
    }

    @Test
    public void retriesLeft() throws Exception {
        PbJYDataManager.getInstance().setHandler(null); // the 6011 outcomes never arrive
        NM.checkNetworkAndReconnect(cid, 3, 3);
        for (int left = 2; left >= 0; left--) {
            int k = left;
            waitFor("attempt, " + left + " left", () -> tasks().containsKey(cid) && retries() == k);
            NM.onTimeOutMsg(cid, 6011); // a failed step continues the chain while retries are left
        }
        waitFor("dialog", () -> msg().equals(DISCONNECTED + "cid=" + cid));
        // manual reconnect: exactly one attempt; failing, the dialog comes back without waiting
        PbTradeService.getInstance().dropConnection();
        Dialog before = ShadowDialog.getLatestDialog();
        click(R.id.btn_alert_pos);
        waitFor("dialog again", () -> ShadowDialog.getLatestDialog() != before && msg().startsWith(DISCONNECTED));
        assertNull(sleeper());
    }

    private void network(boolean up) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private int retries() {
        try {
            return field("retriesLeft").getInt(tasks().get(cid));
        } catch (Exception e) {
            return -9;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, Object> tasks() throws Exception {
        Field f = PbTradeNetworkManager.class.getDeclaredField("reconnectTasks");
        f.setAccessible(true);
        return (Map<Integer, Object>) f.get(NM);
    }

    private Field field(String name) throws Exception {
        Field f = tasks().get(cid).getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The pool thread sleeping between two attempts of a chain. */
    private static Thread sleeper() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            if (e.getKey().getState() == Thread.State.TIMED_WAITING)
                for (StackTraceElement f : e.getValue())
                    if (f.getClassName().equals(PbTradeNetworkManager.class.getName())) return e.getKey();
        return null;
    }

    private int count(String s) {
        return (int) head.stream().filter(s::equals).count();
    }

    private String last() {
        return head.isEmpty() ? "-" : head.get(head.size() - 1);
    }

    private static String msg() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView v = d == null || !d.isShowing() ? null : d.findViewById(R.id.tv_alert_msg);
        return v == null ? "" : v.getText().toString();
    }

    private static void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    interface Check { boolean ok() throws Exception; }

    private static void waitFor(String what, Check c) throws Exception {
        for (int i = 0; i < 200 && !c.ok(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(what, c.ok());
    }
}

/*
 * Posts module messages straight to the front page's PbHandler, with the bundle keys the modules
 * fill, and checks the dialogs, toasts, popups and stored data that follow; a last test covers
 * base activity services. Most tests log in through the login page first, and tearDown destroys
 * every controller kept in the shared list. The main looper runs only when idled, so each step
 * idles before asserting, and waitFor polls for work done on other threads.
 */
package com.galrero.pbmobile;

import android.app.Dialog;
import android.content.*;
import android.os.*;
import android.widget.*;

import com.galrero.commutils.fileutils.PbPreferenceEngine;
import com.galrero.hqunit.PbHQService;
import com.galrero.pbmobile.customui.PbHandler;
import com.galrero.pbmobile.home.PbBaseMainActivity;
import com.galrero.pbmobile.settings.PbTitleSettingActivity;
import com.galrero.pbmobile.trade.PbTradeLoginActivity;
import com.galrero.pbmobile.trade.tradedetailpages.PbTradeDetailActivity;
import com.galrero.pbmobile.utils.PbStockSigningListReader;
import com.galrero.tradeunit.PbTradeService;
import com.galrero.uimanager.data.*;
import com.galrero.uimanager.uicontroll.PbUIManager;
import com.sun.net.httpserver.HttpServer;

import net.minidev.json.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** PbHandler cases on the logged-in trade page, fed as the modules feed them; PbBaseActivity services. */
@RunWith(RobolectricTestRunner.class)
public class PbServerMessagesTest {
    private HttpServer server;
    private static final List<ActivityController<?>> pages = new ArrayList<>();

    @Before
    public void setUp() {
        // Every test starts from the same app status value and a reset trade service, so no login
        // from an earlier test is left over.
        PbApplication.APP_STATUS = 1;
        PbTradeService.getInstance().reset();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop(0);
        // The pause gives background work time to post its results, which idle then runs before
        // the pages are torn down newest first.
        Thread.sleep(500);
        idle();
        for (int i = pages.size() - 1; i >= 0; i--) pages.get(i).pause().stop().destroy();
        pages.clear();
        PbTradeService.getInstance().reset();
        // Clears the quote server choice that cloudCertification makes and reconnects the quotes.
        PbHQService.getInstance().setSpecficServer(-1);
        PbHQService.getInstance().HQReConnect(-1);
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void waitFor(String what, BooleanSupplier ok) throws InterruptedException {
        // Checks first, then sleeps and idles between tries: 160 tries 50 ms apart give about 8
        // seconds before the test fails with the given text.
        for (int i = 0; i < 160; i++, Thread.sleep(50), idle()) {
            if (ok.getAsBoolean()) return;
        }
        fail(what);
    }

    static PbTradeDetailActivity openTradePage() {
        ActivityController<PbTradeLoginActivity> c = Robolectric.buildActivity(PbTradeLoginActivity.class).setup();
        PbTradeLoginActivity login = c.get();
        ((EditText) login.findViewById(R.id.pb_trade_login_account)).setText("88001001");
        ((EditText) login.findViewById(R.id.pb_trade_login_password)).setText("123456");
        login.findViewById(R.id.pb_trade_login_btn).performClick();
        idle();
        // The trade page is built from the intent the login page started, so it gets the extras
        // the login passed on.
        ActivityController<PbTradeDetailActivity> page = Robolectric.buildActivity(PbTradeDetailActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        pages.addAll(Arrays.asList(c, page));
        return page.get();
    }

    /** The top page's handler, where the modules deliver. */
    static PbHandler handler() {
        PbUIManager ui = PbUIManager.getInstance();
        // Depends on a page having registered as the front page, since the listener lookup returns
        // null otherwise.
        return (PbHandler) ui.getUIListener(ui.getTopPageId()).getHandler();
    }

    static JSONObject json(String s) { return (JSONObject) JSONValue.parse(s); }

    static void feed(int what, int module, int fn, int reqNo, long err, int cid, String jData, int status) {
        Bundle b = new Bundle();
        b.putInt("moduleId", module);
        b.putInt("functionNO", fn);
        b.putInt("requestNO", reqNo);
        b.putInt("reservId", cid);
        b.putInt("status", status);
        b.putLong("errorCode", err);
        // Null data leaves out the jData key, as the 504 and timeout messages below need.
        if (jData != null) b.putSerializable("jData", json(jData));
        Message m = handler().obtainMessage(what);
        m.setData(b);
        m.sendToTarget();
        idle();
    }

    /**
     * Shorthand for a reply with request number 0, no error, the current account and status 0.
     */
    static void feed(int what, int module, int fn, String jData) { feed(what, module, fn, 0, 0, PbJYDataManager.getInstance().getCurrentCid(), jData, 0); }

    static String text(int id) { return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString(); }

    static String quoteIp() {
        byte[] buf = new byte[2048];
        // The service fills buf and returns the byte count n; those bytes are a JSON object whose
        // ConnectedIP names the quote server in use.
        int n = PbHQService.getInstance().HQGetConnectionServerInfo(buf, buf.length);
        return json(new String(buf, 0, n, StandardCharsets.UTF_8)).getAsString("ConnectedIP");
    }

    @Test
    public void cloudCertification() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // An array, so the server lambda sees each new reply the test puts in it; port 0 below
        // lets the system pick a free port.
        String[] reply = {"{\"loginUser\":{\"returnFlag\":0,\"token\":\"tk-1\"}}"};
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/certify", ex -> {
            // Bodies are stored URL-decoded so the assertion can match plain form fields.
            requests.add(URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            byte[] out = reply[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        PbGlobalData.getInstance().setSetting(PbGlobalData.KEY_CLOUD_CERTIFY_URL,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/certify");
        openTradePage();

        // ErrID <= -1000: the trade login is certified, the token kept, the quotes reconnected
        PbHQService.getInstance().setSpecficServer(0);
        feed(1, 90000, 0, "{\"ErrID\":\"-1001\"}");
        waitFor("token", () -> "tk-1".equals(PbGlobalData.getInstance().getCloudCertifyToken()));
        // The form carries the account and password typed in openTradePage, with login type 6.
        assertTrue(requests.get(0), requests.get(0).contains("loginName=88001001&loginType=6&pwd=123456"));
        assertEquals("127.0.0.21", quoteIp());

        // A refusal flag: certification is asked once more, and a dialog offering to certify again
        // appears.
        reply[0] = "{\"loginUser\":{\"returnFlag\":-2}}";
        feed(1, 90000, 0, "{\"ErrID\":\"-1000\"}");
        waitFor("refusal dialog", () -> requests.size() == 2 && ShadowDialog.getLatestDialog() != null);
        assertEquals("重新认证", text(R.id.btn_alert_neg));

        // a reply that is no JSON: one request, then the format error is shown
        reply[0] = "oops";
        feed(1, 90000, 0, "{\"ErrID\":\"-1000\"}");
        waitFor("format error", () -> "服务器返回数据格式错误！".equals(text(R.id.tv_alert_msg)));
        // Gives any further request time to arrive, so a count of three shows the bad reply was
        // not retried.
        Thread.sleep(300);
        assertEquals(3, requests.size());

        // a guest reconnects without certification
        PbGlobalData.getInstance().setLoginInfo("", 0, "");
        PbHQService.getInstance().setSpecficServer(1);
        feed(1, 90000, 0, "{\"ErrID\":\"-1002\"}");
        assertEquals("127.0.0.22", quoteIp());
        assertEquals(3, requests.size());
    }

    @Test
    public void replies() throws Exception {
        PbTradeDetailActivity page = openTradePage();
        int cid = PbJYDataManager.getInstance().getCurrentCid();
        // The notice is the 190 fields of all rows joined with nothing between them; the empty row
        // adds nothing.
        feed(1000, 90002, 6091, "{\"1\":\"0\",\"data\":[{\"190\":\"今日\"},{},{\"190\":\"休市\"}]}");
        assertEquals("今日休市", text(R.id.tv_alert_tzxx_msg));

        // The reply below carries this request number, so it matches a request that was really
        // sent.
        int reqNo = PbJYDataManager.getInstance().Request_ListQuery(6107, 0, 0, cid, "");
        idle();
        feed(1000, 90002, 6107, reqNo, 0, cid, "{\"data\":[{\"63\":\"10009001\",\"135\":\"3\"}]}", 0);
        assertEquals("10009001", text(R.id.tv_xqzp_code));

        // risk books: the unsigned one shown; signing goes to the trade server, its 6081 reply comes back
        feed(1000, 90002, 6080, "{\"data\":[{\"RiskBookID\":\"A1\",\"RiskBookTitle\":\"期权\",\"RiskBookContent\":\"有风险\"},"
                + "{\"RiskBookID\":\"A2\",\"SignFlag\":\"1\"}]}");
        // Only the book without SignFlag "1" is shown, its title and content on two lines.
        assertEquals("期权\n有风险", text(R.id.tv_risk_msg));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_risk_pos).performClick();
        waitFor("signed", () -> ShadowToast.showedToast("风险揭示书签署成功"));
        feed(1000, 90002, 6081, "{\"1\":\"-5\",\"2\":\"证件过期\"}");
        assertEquals("证件过期", text(R.id.tv_alert_msg));

        // The signed list is split on commas, trimmed and freed of duplicates: "1, 3,1" gives "1"
        // and "3".
        feed(1000, 90002, 6402, "{\"data\":[{\"284\":\"1, 3,1\"}]}");
        assertEquals(Arrays.asList("1", "3"), PbStockSigningListReader.getInstance().getSignedList());

        // -7 of a spot (type 10) account: the abnormal login dialog, once
        int spot = PbJYDataManager.getInstance().Request_Login("10", "99001001", "123456", 0, 0);
        idle();
        assertEquals("10", PbJYDataManager.getInstance().getLoginTypeByCid(spot));
        feed(1000, 90002, 6012, 0, -7, spot, "{}", 0);
        Dialog abnormal = ShadowDialog.getLatestDialog();
        assertEquals("账号正在异地登录!", text(R.id.tv_alert_msg));
        feed(1000, 90002, 6012, 0, -7, spot, "{}", 0);
        // A repeated -7 for the same account opens no second dialog.
        assertSame(abnormal, ShadowDialog.getLatestDialog());

        // 504: confirming drops the account and closes the trade page
        Thread.sleep(500);
        feed(504, 0, 0, null);
        assertEquals("在线时间超时，请重新登录", text(R.id.tv_alert_msg));
        // Confirming finishes the trade page and leaves no current account, shown by a cid of -1.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_pos).performClick();
        assertTrue(page.isFinishing());
        assertEquals(-1, PbJYDataManager.getInstance().getCurrentCid());
    }

    @Test
    public void pushesTimeoutStatusAndKeptCid() throws Exception {
        openTradePage();
        feed(1002, 90002, 56003, "{\"data\":[{\"190\":\"今晚维护\"}]}");
        assertEquals("今晚维护", text(R.id.tv_alert_tzxx_msg));
        feed(1002, 90007, 0, "{\"Title\":\"客服\",\"Message\":\"新消息\"}");
        assertEquals("新消息", text(R.id.tv_alert_msg));
        // An entrust push becomes the popup text: name, price without trailing zeros, direction
        // with lots, and entrust number; five seconds later the popup has closed.
        assertEquals("N(50ETF沽12月2800,0.04,买开3手,委托号:7)", entrust("\"130\":\"3\"", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        feed(1003, 90002, 6021, null);
        assertEquals("委托响应超时，请稍后查看委托", ShadowToast.getTextOfLatestToast());

        // quotes connected again (status 20): the shown positions tab subscribes its quotes again
        waitFor("first subscription", () -> PbHQService.getInstance().HQUnSubscribe(-1, 902206, 0, "") > 0);
        feed(1004, 90000, 0, 0, 0, 0, null, 20);
        waitFor("re-subscribed", () -> PbHQService.getInstance().HQUnSubscribe(-1, 902206, 0, "") > 0);

        // A -3 net message for account 4321 leaves that account in the kept list.
        handler().dispatchNetMsg(-3, 0, 0, 4321);
        idle();
        assertTrue(PbGlobalData.getInstance().getJYCidArray().contains(4321));
        // the next error, of another account, gets a dialog of its own
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_neg).performClick();
        handler().dispatchNetMsg(-3, 0, 0, 4322, "二号账户连接出错");
        idle();
        assertEquals("二号账户连接出错", text(R.id.tv_alert_msg));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_neg).performClick();
        // After its dialog is dismissed, account 4322 is not in the kept list.
        assertFalse(PbGlobalData.getInstance().getJYCidArray().contains(4322));
    }

    static String entrust(String fields, boolean push) {
        String row = "{\"data\":[{\"157\":\"N\",\"54\":\"SHQQ\",\"63\":\"10009002\",\"129\":\"0.0400\",\"65\":\"7\"," + fields + "}]}";
        // With push the row goes through the handler as a 56005 push; otherwise processPopWindow
        // gets the parsed row directly.
        if (push) feed(1002, 90002, 56005, row); else handler().processPopWindow(json(row));
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return ((TextView) pop.getContentView().findViewById(R.id.qh_pop_msg)).getText().toString();
    }

    @Test
    public void rules() {
        openTradePage();
        // 112 "1" with 117 "1" reads as sell-close, and "5.0" lots show as 5.
        assertEquals("N(50ETF沽12月2800,0.04,卖平5手,委托号:7)", entrust("\"112\":\"1\",\"117\":\"1\",\"130\":\"5.0\"", false));
        // 127 "1" shows market price in place of the price, and 117 "2" reads as close-today.
        assertEquals("N(50ETF沽12月2800,市价,买入平今2手,委托号:7)", entrust("\"127\":\"1\",\"117\":\"2\",\"130\":\"2\"", false));
        // 261 "1" with zero lots gives the waiver of automatic exercise, with no price or lots.
        assertEquals("N(50ETF沽12月2800,放弃自动行权,委托号:7)", entrust("\"117\":\"1\",\"261\":\"1\",\"130\":\"0\"", false));

        assertTrue(PbHandler.isJYPage(902206));
        assertFalse(PbHandler.isJYPage(805008));
        // 805008 counts as a trade page only while the current main page is 902000; resetting to 0
        // keeps later tests unaffected.
        PbBaseMainActivity.CURRENT_PAGE = 902000;
        assertTrue(PbHandler.isJYPage(805008));
        PbBaseMainActivity.CURRENT_PAGE = 0;

        assertTrue(handler().isSupportWtMsgNotice());
        PbPreferenceEngine.getInstance().saveBoolean("MySettingConfig", "Is_JYHB_FDTS_Set_QQ", false);
        assertFalse(handler().isSupportWtMsgNotice());
    }

    @Test
    public void baseActivityServices() {
        ActivityController<PbTitleSettingActivity> first = Robolectric.buildActivity(PbTitleSettingActivity.class).setup();
        ActivityController<PbTitleSettingActivity> second = Robolectric.buildActivity(PbTitleSettingActivity.class).setup();
        // Two live pages still register only one PbBroadCastReceiver with the application.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.getBroadcastReceiver() instanceof PbBroadCastReceiver).count());
        // The stack's current activity is the newest live page, falling back to the first once the
        // second is destroyed.
        assertSame(second.get(), PbActivityStack.getInstance().currentActivity());
        second.pause().stop().destroy();
        PbTitleSettingActivity page = first.get();
        assertSame(page, PbActivityStack.getInstance().currentActivity());

        // opening app missing: the download question; yes opens the download address
        page.procZqOpenAccount();
        assertEquals("开户APP未安装，是否前往下载！", text(R.id.tv_alert_msg));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_pos).performClick();
        assertEquals(PbGlobalData.getInstance().getStockApp().downloadUrl, shadowOf(page).getNextStartedActivity().getDataString());

        // installed: launched at once
        ComponentName main = new ComponentName("com.galrero.stockopen", "M");
        // A launcher activity for the package makes the app count as installed, so the next call
        // starts it without asking.
        shadowOf(page.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(page.getPackageManager()).addIntentFilterForActivity(main, launcher);
        page.procZqOpenAccount();
        assertEquals("com.galrero.stockopen", shadowOf(page).getNextStartedActivity().getComponent().getPackageName());

        // onAppRestore: every page closes and the start page opens
        page.onAppRestore();
        // onAppRestore finishes the page, empties the stack and starts the startup activity.
        assertTrue(page.isFinishing() && PbActivityStack.getInstance().currentActivity() == null);
        assertTrue(shadowOf(page).getNextStartedActivity().getComponent().getClassName().endsWith("PbStartupActivity"));
    }
}

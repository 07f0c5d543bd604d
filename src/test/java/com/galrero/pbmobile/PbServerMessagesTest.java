package com.galrero.pbmobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galrero.commutils.fileutils.PbPreferenceEngine;
import com.galrero.hqunit.PbHQService;
import com.galrero.pbmobile.customui.PbHandler;
import com.galrero.pbmobile.home.PbBaseMainActivity;
import com.galrero.pbmobile.settings.PbTitleSettingActivity;
import com.galrero.pbmobile.trade.PbTradeLoginActivity;
import com.galrero.pbmobile.trade.tradedetailpages.PbTradeDetailActivity;
import com.galrero.pbmobile.utils.PbStockSigningListReader;
import com.galrero.tradeunit.PbTradeService;
import com.galrero.uimanager.data.PbGlobalData;
import com.galrero.uimanager.data.PbJYDataManager;
import com.galrero.uimanager.uicontroll.PbUIManager;
import com.sun.net.httpserver.HttpServer;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 8: PbHandler.preHandleMessage on the options trade page (logged in with the trade
 * stand-in's account 88001001), fed the module messages as the modules deliver them, and the
 * services of PbBaseActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PbServerMessagesTest {

    private static final int PAGE = 802200;
    private HttpServer server;

    @Before
    public void setUp() {
        PbApplication.APP_STATUS = 1;
        PbGlobalData.getInstance().setNetWorkStatus(true);
        PbTradeService.getInstance().reset();
        PbJYDataManager.getInstance().setHandler(null);
        PbBaseMainActivity.CURRENT_PAGE = 0;
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        int cid = PbJYDataManager.getInstance().getCurrentCid();
        if (cid > 0) {
            PbJYDataManager.getInstance().logoutAccount(cid);
        }
        PbTradeService.getInstance().reset();
        // the quote module lives for the whole run: back to the automatic choice
        PbHQService.getInstance().setSpecficServer(-1);
        PbHQService.getInstance().HQReConnect(-1);
        idle();
    }

    // ------------------------------------------------------------------ helpers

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

    /** Logs in through the login page and opens the trade page it starts. */
    private static PbTradeDetailActivity openTradePage() {
        PbTradeLoginActivity login = Robolectric.buildActivity(PbTradeLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.pb_trade_login_account)).setText("88001001");
        ((EditText) login.findViewById(R.id.pb_trade_login_password)).setText("123456");
        login.findViewById(R.id.pb_trade_login_btn).performClick();
        idle();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertNotNull("login opens the trade page", next);
        PbTradeDetailActivity page = Robolectric.buildActivity(PbTradeDetailActivity.class, next).setup().get();
        idle();
        return page;
    }

    /** The handler the modules deliver to: the top page's (the shown tab of the trade page). */
    private static PbHandler pageHandler() {
        PbUIManager ui = PbUIManager.getInstance();
        PbHandler h = (PbHandler) ui.getUIListener(ui.getTopPageId()).getHandler();
        assertNotNull("top page " + ui.getTopPageId() + " has a handler", h);
        return h;
    }

    private static JSONObject json(String text) {
        return (JSONObject) JSONValue.parse(text);
    }

    /** A module message as the stand-ins build it, delivered on the main looper. */
    private static void feed(int what, int moduleId, int functionNO, int requestNO, long errorCode, int cid,
                             JSONObject jData, int status) {
        Bundle b = new Bundle();
        b.putInt("moduleId", moduleId);
        b.putInt("functionNO", functionNO);
        b.putInt("requestNO", requestNO);
        b.putInt("reservId", cid);
        b.putInt("owner", PAGE);
        b.putInt("recver", PAGE);
        b.putInt("status", status);
        b.putLong("errorCode", errorCode);
        if (jData != null) {
            b.putSerializable("jData", jData);
        }
        Message m = pageHandler().obtainMessage(what);
        m.setData(b);
        m.sendToTarget();
        idle();
    }

    private static void feed(int what, int moduleId, int functionNO, JSONObject jData) {
        feed(what, moduleId, functionNO, 0, 0, PbJYDataManager.getInstance().getCurrentCid(), jData, 0);
    }

    private static Dialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d;
    }

    private static String dialogText(int id) {
        return ((TextView) latestDialog().findViewById(id)).getText().toString();
    }

    private static String connectedQuoteIp() {
        byte[] buf = new byte[2048];
        int n = PbHQService.getInstance().HQGetConnectionServerInfo(buf, buf.length);
        return json(new String(buf, 0, n, StandardCharsets.UTF_8)).getAsString("ConnectedIP");
    }

    // ------------------------------------------------------------------ PbHandler cases

    @Test
    public void cloudCertificationAgainstLocalServer() throws Exception {
        final List<String> requests = new CopyOnWriteArrayList<>();
        final AtomicReference<String> reply = new AtomicReference<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cloud/certify", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            requests.add(URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
            byte[] out = reply.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        PbGlobalData.getInstance().setSetting(PbGlobalData.KEY_CLOUD_CERTIFY_URL,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/cloud/certify");
        openTradePage();

        // an ErrID above -1000 is no certification matter
        feed(1, 90000, 0, json("{\"ErrID\":\"-999\"}"));
        Thread.sleep(200);
        idle();
        assertTrue(requests.isEmpty());

        // success: the login of the trade page is certified, the token kept, the quotes reconnected
        PbHQService.getInstance().setSpecficServer(0);
        reply.set("{\"loginUser\":{\"returnFlag\":0,\"token\":\"tk-1\",\"userId\":\"u-9\"}}");
        feed(1, 90000, 0, json("{\"ErrID\":\"-1001\"}"));
        waitFor("certified", () -> "tk-1".equals(PbGlobalData.getInstance().getCloudCertifyToken()));
        String sent = requests.get(0);
        assertTrue(sent, sent.contains("loginName=88001001") && sent.contains("loginType=6")
                && sent.contains("pwd=123456") && sent.contains("orgNumber=8888") && sent.contains("poboNumber=123"));
        assertEquals("u-9", PbGlobalData.getInstance().getCloudCertifyUserId());
        waitFor("quotes reconnected by doLogin(true)", () -> "127.0.0.21".equals(connectedQuoteIp()));

        // a refusal: the re-certify dialog
        reply.set("{\"loginUser\":{\"returnFlag\":-2,\"loginName\":\"88001001\"}}");
        feed(1, 90000, 0, json("{\"ErrID\":\"-1000\"}"));
        waitFor("refusal dialog", () -> requests.size() == 2 && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("提示", dialogText(R.id.tv_alert_title));
        assertEquals("重新认证", dialogText(R.id.btn_alert_neg));

        // a guest reconnects without asking the server
        PbGlobalData.getInstance().setLoginInfo("", 0, "");
        PbHQService.getInstance().setSpecficServer(1);
        feed(1, 90000, 0, json("{\"ErrID\":\"-1002\"}"));
        assertEquals("127.0.0.22", connectedQuoteIp());
        Thread.sleep(200);
        idle();
        assertEquals(2, requests.size());
    }

    @Test
    public void loginTimeoutNoticeExerciseAndAbnormalLoginDialogs() throws Exception {
        PbTradeDetailActivity page = openTradePage();
        int cid = PbJYDataManager.getInstance().getCurrentCid();

        // 504: the timeout dialog; confirming drops the account and closes the trade page
        feed(504, 90002, 0, null);
        assertEquals("在线时间超时，请重新登录", dialogText(R.id.tv_alert_msg));
        latestDialog().findViewById(R.id.btn_alert_pos).performClick();
        assertEquals(-1, PbJYDataManager.getInstance().getCurrentCid());
        assertTrue(page.isFinishing());
        PbJYDataManager.getInstance().logoutAccount(cid);

        page = openTradePage();
        cid = PbJYDataManager.getInstance().getCurrentCid();
        // 6091 notice: the "190" texts joined; a failed query shows nothing
        feed(1000, 90002, 6091, json("{\"1\":\"0\",\"data\":[{\"190\":\"今日\"},{\"x\":\"-\"},{\"190\":\"休市\"}]}"));
        assertEquals("今日休市", dialogText(R.id.tv_alert_tzxx_msg));
        Dialog notice = latestDialog();
        feed(1000, 90002, 6091, json("{\"1\":\"-1\",\"data\":[{\"190\":\"x\"}]}"));
        assertSame(notice, ShadowDialog.getLatestDialog());

        // 6107 reply of the exercise assignment query: its rows in the assignment dialog
        int requestNO = PbJYDataManager.getInstance().Request_ListQuery(6107, PAGE, PAGE, cid, "");
        idle();
        feed(1000, 90002, 6107, requestNO, 0, cid,
                json("{\"1\":\"0\",\"data\":[{\"63\":\"10009001\",\"64\":\"50ETF购12月2800\",\"135\":\"3\"}]}"), 0);
        assertEquals("10009001", dialogText(R.id.tv_xqzp_code));
        assertEquals("3", dialogText(R.id.tv_xqzp_num));
        Dialog assignment = latestDialog();
        // another request number is not the assignment query
        feed(1000, 90002, 6107, requestNO + 100, 0, cid, json("{\"1\":\"0\",\"data\":[{\"63\":\"x\"}]}"), 0);
        assertSame(assignment, ShadowDialog.getLatestDialog());

        // -7 of an options (type 6) account is not the spot account's abnormal login
        feed(1000, 90002, 6012, 0, -7, cid, json("{\"1\":\"-7\"}"), 0);
        assertSame(assignment, ShadowDialog.getLatestDialog());
        // a spot (type 10) account: the abnormal login dialog, once until it is answered
        int spot = PbJYDataManager.getInstance().Request_Login("10", "99001001", "123456", PAGE, PAGE);
        idle();
        assertEquals("10", PbJYDataManager.getInstance().getLoginTypeByCid(spot));
        feed(1000, 90002, 6012, 0, -7, spot, json("{\"1\":\"-7\"}"), 0);
        Dialog abnormal = latestDialog();
        assertEquals("账号正在异地登录!", dialogText(R.id.tv_alert_msg));
        feed(1000, 90002, 6012, 0, -7, spot, json("{\"1\":\"-7\"}"), 0);
        assertSame(abnormal, ShadowDialog.getLatestDialog());
        PbJYDataManager.getInstance().logoutAccount(spot);
    }

    @Test
    public void riskBookSigningAndSigningList() throws Exception {
        openTradePage();
        // 6080: the unsigned books in the risk book dialog; agreeing sends 6081 to the trade
        // server, whose reply comes back through the page
        feed(1000, 90002, 6080, json("{\"1\":\"0\",\"data\":["
                + "{\"RiskBookID\":\"A1\",\"RiskBookTitle\":\"期权风险揭示书\",\"RiskBookContent\":\"期权有风险\",\"SignFlag\":\"0\"},"
                + "{\"RiskBookID\":\"A2\",\"RiskBookTitle\":\"已签\",\"RiskBookContent\":\"-\",\"SignFlag\":\"1\"}]}"));
        Dialog book = latestDialog();
        assertTrue(book.isShowing());
        assertEquals("风险揭示书", dialogText(R.id.tv_risk_title));
        assertEquals("期权风险揭示书\n期权有风险", dialogText(R.id.tv_risk_msg));
        book.findViewById(R.id.btn_risk_pos).performClick();
        waitFor("sign reply", () -> ShadowToast.showedToast("风险揭示书签署成功"));
        assertFalse(book.isShowing());
        // every book signed: nothing shown
        feed(1000, 90002, 6080, json("{\"1\":\"0\",\"data\":[{\"RiskBookID\":\"A2\",\"SignFlag\":\"1\"}]}"));
        assertSame(book, ShadowDialog.getLatestDialog());
        // a refused signature: the server's message
        feed(1000, 90002, 6081, json("{\"1\":\"-5\",\"2\":\"签署失败：证件过期\"}"));
        assertEquals("签署失败：证件过期", dialogText(R.id.tv_alert_msg));

        // 6402: the signing list of field "284"; an empty reply clears it
        feed(1000, 90002, 6402, json("{\"1\":\"0\",\"data\":[{\"284\":\"1, 3,1,\"}]}"));
        assertEquals(Arrays.asList("1", "3"), PbStockSigningListReader.getInstance().getSignedList());
        feed(1000, 90002, 6402, json("{\"1\":\"0\",\"data\":[]}"));
        assertTrue(PbStockSigningListReader.getInstance().getSignedList().isEmpty());
    }

    @Test
    public void pushesTimeoutStatusAndKeptCid() throws Exception {
        PbTradeDetailActivity page = openTradePage();
        PbHandler handler = pageHandler();

        // 1002 notice push (56003): the notice dialog of the base page
        feed(1002, 90002, 56003, json("{\"data\":[{\"190\":\"系统将于今晚维护\"}]}"));
        assertEquals("系统将于今晚维护", dialogText(R.id.tv_alert_tzxx_msg));
        // module 90007 online message
        feed(1002, 90007, 0, json("{\"Title\":\"客服\",\"Message\":\"您有一条新消息\"}"));
        assertEquals("客服", dialogText(R.id.tv_alert_title));
        assertEquals("您有一条新消息", dialogText(R.id.tv_alert_msg));
        // an order push (56005): the entrust pop-up under the page head
        feed(1002, 90002, 56005, json("{\"data\":[{\"157\":\"已报\",\"54\":\"SHQQ\",\"63\":\"10009001\","
                + "\"129\":\"0.1200\",\"127\":\"0\",\"112\":\"0\",\"117\":\"0\",\"261\":\"0\",\"130\":\"3\",\"65\":\"12\"}]}"));
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        assertEquals("已报(50ETF购12月2800,0.12,买开3手,委托号:12)",
                ((TextView) pop.getContentView().findViewById(R.id.qh_pop_msg)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertFalse("dismissed after 4 s", pop.isShowing());

        // 1003 of the trade module: the timeout toast
        feed(1003, 90002, 6021, null);
        assertEquals("委托响应超时，请稍后查看委托", ShadowToast.getTextOfLatestToast());

        // 1004 status 20 of the quote module: the shown positions page subscribes its quotes again
        waitFor("positions subscribed", () -> PbHQService.getInstance().HQUnSubscribe(-1, 902206, 0, "") > 0);
        Thread.sleep(1500);
        idle();
        assertEquals(0, PbHQService.getInstance().HQUnSubscribe(-1, 902206, 0, ""));
        feed(1004, 90000, 0, 0, 0, 0, null, 20);
        waitFor("re-subscribed", () -> PbHQService.getInstance().HQUnSubscribe(-1, 902206, 0, "") > 0);

        // 2001 (a trade connection error the handler posts itself): the cid is kept
        handler.dispatchNetMsg(-3, PAGE, PAGE, 4321);
        idle();
        assertTrue(PbGlobalData.getInstance().getJYCidArray().contains(4321));
        PbGlobalData.getInstance().removeCid(4321);
        assertSame(page, PbActivityStack.getInstance().currentActivity());
    }

    // ------------------------------------------------------------------ rules

    private static String entrust(PbHandler handler, String row) {
        handler.processPopWindow(json("{\"data\":[" + row + "]}"));
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return ((TextView) pop.getContentView().findViewById(R.id.qh_pop_msg)).getText().toString();
    }

    @Test
    public void entrustTextJyPagesAndNoticeSetting() {
        openTradePage();
        PbHandler h = pageHandler();
        String base = "\"157\":\"已报\",\"54\":\"SHQQ\",\"63\":\"10009002\",\"129\":\"0.0400\",\"65\":\"7\",";
        assertEquals("已报(50ETF沽12月2800,0.04,卖平5手,委托号:7)",
                entrust(h, "{" + base + "\"127\":\"0\",\"112\":\"1\",\"117\":\"1\",\"261\":\"0\",\"130\":\"5.0\"}"));
        assertEquals("已报(50ETF沽12月2800,市价,买入平今2手,委托号:7)",
                entrust(h, "{" + base + "\"127\":\"1\",\"112\":\"0\",\"117\":\"2\",\"261\":\"0\",\"130\":\"2\"}"));
        // close-today codes: exercise (no price), abandon of the automatic exercise (no lots)
        assertEquals("已报(50ETF沽12月2800,行权4手,委托号:7)",
                entrust(h, "{" + base + "\"112\":\"0\",\"117\":\"1\",\"261\":\"1\",\"130\":\"4\"}"));
        assertEquals("已报(50ETF沽12月2800,放弃自动行权,委托号:7)",
                entrust(h, "{" + base + "\"112\":\"0\",\"117\":\"1\",\"261\":\"1\",\"130\":\"0\"}"));
        assertEquals("已报(50ETF沽12月2800,行权锁定1手,委托号:7)",
                entrust(h, "{" + base + "\"112\":\"0\",\"117\":\"0\",\"261\":\"3\",\"130\":\"1\"}"));
        // a contract unknown to the quote name table keeps field "64"
        assertEquals("X(c9,1,卖开1手,委托号:8)", entrust(h,
                "{\"157\":\"X\",\"54\":\"SHQQ\",\"63\":\"99999999\",\"64\":\"c9\",\"129\":\"1.000\",\"112\":\"1\",\"117\":\"0\",\"130\":\"1\",\"65\":\"8\"}"));

        assertTrue(PbHandler.isJYPage(802200));
        assertTrue(PbHandler.isJYPage(802002));
        assertFalse(PbHandler.isJYPage(805008));
        PbBaseMainActivity.CURRENT_PAGE = 902000;
        assertTrue(PbHandler.isJYPage(805008));
        PbBaseMainActivity.CURRENT_PAGE = 0;

        // the options account (type 6) follows its own setting, which defaults to on
        assertTrue(h.isSupportWtMsgNotice());
        PbPreferenceEngine.getInstance().saveBoolean("MySettingConfig", "Is_JYHB_FDTS_Set_QQ", false);
        assertFalse(h.isSupportWtMsgNotice());
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        before.dismiss();
        h.processPopWindow(json("{\"data\":[{" + base + "\"112\":\"0\",\"117\":\"0\",\"130\":\"1\"}]}"));
        assertFalse(before.isShowing());
        PbPreferenceEngine.getInstance().saveBoolean("MySettingConfig", "Is_JYHB_FDTS_Set_QQ", true);
        PbJYDataManager.getInstance().clearCurrentCid();
        assertFalse(h.isSupportWtMsgNotice());
    }

    // ------------------------------------------------------------------ PbBaseActivity services

    @Test
    public void baseActivityServices() {
        ActivityController<PbTitleSettingActivity> first = Robolectric.buildActivity(PbTitleSettingActivity.class).setup();
        ActivityController<PbTitleSettingActivity> second = Robolectric.buildActivity(PbTitleSettingActivity.class).setup();
        PbTitleSettingActivity page = second.get();

        // one network receiver for all pages
        long receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.getBroadcastReceiver() instanceof PbBroadCastReceiver
                        && w.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)).count();
        assertEquals(1, receivers);
        assertTrue(PbGlobalData.getInstance().mIsBroadcastRegited);

        // the activity stack: the newest page is current until it finishes
        assertSame(page, PbActivityStack.getInstance().currentActivity());
        second.pause().stop().destroy();
        assertSame(first.get(), PbActivityStack.getInstance().currentActivity());
        page = first.get();

        // the opening app missing: the download question; yes opens the download address
        page.procZqOpenAccount();
        assertEquals("开户APP未安装，是否前往下载！", dialogText(R.id.tv_alert_msg));
        latestDialog().findViewById(R.id.btn_alert_pos).performClick();
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(PbGlobalData.getInstance().getStockApp().downloadUrl, view.getDataString());
        // an empty address does nothing
        Dialog question = latestDialog();
        page.doWithThirdApp("com.galrero.stockopen", "?", "");
        assertSame(question, ShadowDialog.getLatestDialog());

        // installed: the app is launched at once
        PackageManager pm = page.getPackageManager();
        ComponentName main = new ComponentName("com.galrero.stockopen", "com.galrero.stockopen.Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        page.procZqOpenAccount();
        Intent launched = shadowOf(page).getNextStartedActivity();
        assertEquals("com.galrero.stockopen", launched.getComponent().getPackageName());
        assertSame(question, ShadowDialog.getLatestDialog());

        // a page of a process the start page did not set up closes at once
        PbApplication.APP_STATUS = -1;
        Activity orphan = Robolectric.buildActivity(PbTitleSettingActivity.class).setup().get();
        assertTrue(orphan.isFinishing());
        assertNotSame(orphan, PbActivityStack.getInstance().currentActivity());
        PbApplication.APP_STATUS = 1;
    }
}

/*
 * Runs the start activity through its privacy dialog and the permission check that follows. A
 * local HTTP server at /mark queues every upload body and answers with whatever markReply holds,
 * so tests can choose the reply. The replies arrive off the main thread, so waitFor and settle
 * sleep and idle the main looper until the result shows on it. The tests cover the policy link
 * span and its web page, and agreement being saved only for a reply with code "0". They also cover
 * a one-button dialog with no mark URL, the refuse button, the dialog listing refused permissions,
 * and PbPermissionUtils reporting a pass exactly once.
 */
package com.galrero.pbmobile.startup;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.galrero.commutils.fileutils.PbPreferenceEngine;
import com.galrero.pbmobile.R;
import com.galrero.pbmobile.trade.PbTradeLoginActivity;
import com.galrero.pbmobile.utils.PbPermissionUtils;
import com.galrero.pbmobile.web.PbWebViewActivity;
import com.galrero.uimanager.data.PbGlobalData;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Through the start page: the privacy dialog (link, mark upload, buttons) and
 * the permission check that leads to the trade login page.
 */
@RunWith(RobolectricTestRunner.class)
public class PbStartupJobsTest {

    /**
     * Order matters: assertArrayEquals compares this array with the request element by element.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private HttpServer server;
    /** bodies of the mark uploads the local server received */
    private final BlockingQueue<String> uploads = new LinkedBlockingQueue<>();
    /**
     * Volatile because the test thread sets it and the server's handler thread reads it.
     */
    private volatile String markReply;

    @After
    public void stopServer() {
        // Tests that never started a server leave this null.
        if (server != null) {
            server.stop(0);
        }
    }

    private String startMarkServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request's body is recorded before the reply is written, so a test can poll the
        // upload even when the reply is rejected.
        server.createContext("/mark", exchange -> {
            uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = markReply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream also ends the exchange.
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mark";
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds; it stops early once the condition holds
        // and never fails by itself, so the caller asserts afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void settle() throws InterruptedException {
        // A fixed ten rounds of 50 ms, about half a second, for cases where nothing should change
        // and so no condition can end the wait.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean agreed() {
        return PbPreferenceEngine.getInstance().getBoolean("MySettingConfig", "PREF_KEY_PRIVACY_POLICY", false);
    }

    private static Activity start() {
        Activity activity = Robolectric.buildActivity(PbStartupActivity.class).setup().get();
        // Idling runs the work the start page posted during setup, such as showing the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Dialog privacyDialog() {
        // The dialog must exist and still be showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void linkOpensPolicyPageAndAgreementNeedsMarkReplyCodeZero() throws Exception {
        String markUrl = startMarkServer();
        PbGlobalData data = PbGlobalData.getInstance();
        // With a mark URL set, agreement waits for the server's reply; the one-button test leaves
        // it unset and agreement is saved at once.
        data.setSetting(PbGlobalData.KEY_PRIVACY_MARK_URL, markUrl);

        // the link: underlined, blue, opens page 900004 with the policy URL
        Activity first = start();
        TextView msg = privacyDialog().findViewById(R.id.tv_risk_msg);
        Spanned text = (Spanned) msg.getText();
        String link = data.getPrivacyPoliciesTxtLink();
        // The link text is found in the dialog's text, and the single clickable span must cover
        // exactly that range.
        int linkStart = text.toString().indexOf(link);
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals(linkStart, text.getSpanStart(spans[0]));
        assertEquals(linkStart + link.length(), text.getSpanEnd(spans[0]));
        TextPaint paint = new TextPaint();
        // updateDrawState writes the span's style into the paint, which exposes underline and
        // colour.
        spans[0].updateDrawState(paint);
        assertTrue(paint.isUnderlineText());
        assertEquals(Color.BLUE, paint.getColor());

        spans[0].onClick(msg);
        Intent web = shadowOf(first).getNextStartedActivity();
        assertEquals(PbWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(data.getprivacyPoliciesUrl(), web.getStringExtra("url"));
        // Building the web page with the captured intent checks that it loads the policy URL.
        Activity webPage = Robolectric.buildActivity(PbWebViewActivity.class, web).setup().get();
        assertEquals(data.getprivacyPoliciesUrl(),
                shadowOf((android.webkit.WebView) webPage.findViewById(R.id.wv_web_page)).getLastLoadedUrl());

        // a reply with another code records nothing and the start stays on the policy step
        markReply = "{\"code\":\"1\",\"msg\":\"fail\"}";
        privacyDialog().findViewById(R.id.btn_risk_pos).performClick();
        String upload = uploads.poll(5, java.util.concurrent.TimeUnit.SECONDS);
        assertNotNull(upload);
        // The upload body carries the client version as a JSON field.
        assertTrue(upload.contains("\"clientVer\":\"1.0.0\""));
        settle(); // let the reply reach the main thread
        // Code "1" leaves agreement unsaved, and no permission request is made.
        assertFalse(agreed());
        assertNull(shadowOf(first).getLastRequestedPermission());

        // the next start shows the dialog again; code "0" records agreement and the start moves on
        markReply = "{\"code\":\"0\"}";
        // Agreement is still unsaved, so the next start shows the dialog again.
        Activity second = start();
        privacyDialog().findViewById(R.id.btn_risk_pos).performClick();
        // Agreement and the permission request both follow the reply, so the wait is on both.
        waitFor(() -> agreed() && shadowOf(second).getLastRequestedPermission() != null);
        assertTrue(agreed());

        // missing permissions are requested on resume; all granted opens the trade login page
        ShadowActivity.PermissionsRequest request = shadowOf(second).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted in the shadow first, so a later check sees them; a 0 in the
        // results is PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(PERMISSIONS);
        second.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{0, 0, 0});
        Intent login = shadowOf(second).getNextStartedActivity();
        assertEquals(PbTradeLoginActivity.class.getName(), login.getComponent().getClassName());
        // After opening the trade login page, the start page finishes.
        assertTrue(second.isFinishing());
    }

    @Test
    public void oneButtonLinkFallbackAndAgreeWithoutMarkUrl() {
        PbGlobalData data = PbGlobalData.getInstance();
        // Button function "1" leaves only the positive button; the negative one is gone.
        data.setSetting(PbGlobalData.KEY_PRIVACY_BTN_FUNC, "1");
        data.setSetting(PbGlobalData.KEY_PRIVACY_BTN_NAME, "我知道了");
        // This link text does not occur in the content, which triggers the fallback span.
        data.setSetting(PbGlobalData.KEY_PRIVACY_TXT_LINK, "不在正文中的链接");
        data.setSetting(PbGlobalData.KEY_PRIVACY_CONTENT, "abcdefghijklmnopqrst");

        Activity activity = start();
        Dialog dialog = privacyDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_risk_neg).getVisibility());
        TextView pos = dialog.findViewById(R.id.btn_risk_pos);
        assertEquals("我知道了", pos.getText().toString());
        assertEquals(activity.getColor(R.color.pb_color1), pos.getCurrentTextColor());

        // link text not found: the span covers positions 15 to 19 of 20, the last one stays plain
        Spanned text = (Spanned) ((TextView) dialog.findViewById(R.id.tv_risk_msg)).getText();
        ClickableSpan span = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        // For the 20-character content, the span runs from 15 up to 19, exclusive, so the last
        // character stays plain text.
        assertEquals(15, text.getSpanStart(span));
        assertEquals(19, text.getSpanEnd(span));

        // no mark URL: agreement is recorded at once and the permissions are asked for
        pos.performClick();
        // Agreement is saved during the click; idling lets the permission request that follows
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(agreed());
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void otherButtonExitsTheApp() {
        Activity activity = start();
        Dialog dialog = privacyDialog();
        TextView neg = dialog.findViewById(R.id.btn_risk_neg);
        assertEquals("不同意", neg.getText().toString());
        assertEquals(activity.getColor(R.color.pb_color17), neg.getCurrentTextColor());
        neg.performClick();
        // Refusing finishes the start page and leaves agreement false.
        assertTrue(activity.isFinishing());
        assertFalse(agreed());
    }

    @Test
    public void refusedPermissionsAreListedWithSettingsAndExit() {
        // Agreement saved beforehand skips the dialog and goes straight to the permission request.
        PbPreferenceEngine.getInstance().saveBoolean("MySettingConfig", "PREF_KEY_PRIVACY_POLICY", true);
        Activity activity = start();
        assertNull("no privacy dialog once agreed", ShadowDialog.getLatestDialog());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        // -1 is PERMISSION_DENIED; with all three refused, the message names both groups.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{-1, -1, -1});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("为了保证软件的正常运行,请确保以下权限全部打开:\n【获取手机信息(获取手机识别码),\n读写手机存储(存储空间)】!",
                ((TextView) dialog.findViewById(R.id.tv_alert_msg)).getText().toString());

        TextView toSettings = dialog.findViewById(R.id.btn_alert_pos);
        assertEquals("去设置", toSettings.getText().toString());
        toSettings.performClick();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent opens this app's details page by its package URI.
        assertEquals("package:com.galrero.pbmobile", settings.getDataString());

        // Only the phone-state permission refused: the message lists only its group, because the
        // storage group is fully granted.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{-1, 0, 0});
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("为了保证软件的正常运行,请确保以下权限全部打开:\n【获取手机信息(获取手机识别码)】!",
                ((TextView) dialog.findViewById(R.id.tv_alert_msg)).getText().toString());
        TextView exit = dialog.findViewById(R.id.btn_alert_neg);
        assertEquals("退出", exit.getText().toString());
        exit.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionsPassOnceOnlyWhenGranted() {
        // A one-element array, so the anonymous callback can change the count.
        int[] passed = {0};
        PbPermissionUtils.onPermissionPassedCallback callback = new PbPermissionUtils.onPermissionPassedCallback() {
            @Override
            public void onPermissionPassed() {
                passed[0]++;
            }

            @Override
            public void onPermissionDenied() {
            }
        };
        // a result before any check reports nothing
        new PbPermissionUtils().onRequestPermissionsResult(54311, PERMISSIONS, new int[]{0, 0, 0});

        // The first round reports the grant through a result and then a resume; the second relies
        // on resumes alone, as on returning from the settings page.
        for (boolean viaResult : new boolean[]{true, false}) {
            passed[0] = 0;
            // Denying first makes the check issue a request.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
            // Only create runs before the check; start and resume follow it, and the request is
            // seen after resume.
            ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).create();
            PbPermissionUtils utils = new PbPermissionUtils();
            utils.checkPermissionAndRequireIt(callback, page.get());
            page.start().resume();
            int code = shadowOf(page.get()).getLastRequestedPermission().requestCode;

            // interrupted, for another permission, for another request: nothing is granted
            utils.onRequestPermissionsResult(code, new String[0], new int[0]);
            // A result for another permission does not count as passing.
            utils.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA}, new int[]{0});
            // Neither does the right permissions under another request code.
            utils.onRequestPermissionsResult(code + 1, PERMISSIONS, new int[]{0, 0, 0});
            assertEquals(0, passed[0]);

            // Granting in the shadow makes the next check on resume find every permission.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
            if (viaResult) {
                utils.onRequestPermissionsResult(code, PERMISSIONS, new int[]{0, 0, 0});
            }
            // the resume after the request or after the settings page, then later ones
            page.pause().resume().pause().resume();
            // Idles so work posted on resume runs before counting.
            shadowOf(Looper.getMainLooper()).idle();
            // Several resumes still give exactly one pass.
            assertEquals(1, passed[0]);
            assertNull(page.get().getFragmentManager().findFragmentByTag("empty"));
        }
    }
}

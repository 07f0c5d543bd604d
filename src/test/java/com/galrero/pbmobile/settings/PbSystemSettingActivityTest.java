/*
 * Drives the system settings activity under Robolectric, with a local HTTP server that queues the
 * body of every cloud self-stock upload it receives; each test points the cloud self-stock URL
 * setting at that server before the page opens. The first test seeds a login, a cloud token and a
 * stored self-stock list. It then checks that opening the page, toggling switches and switching
 * the sync side save to the MySettingConfig preferences, recolour the radio buttons and upload
 * only on the cloud side. It also checks that a new page reads the saved state back and that each
 * settings row opens its own page. The second test covers a page opened before startup, and a user
 * with empty login info for whom the sync row is hidden.
 */
package com.galrero.pbmobile.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galrero.commutils.fileutils.PbPreferenceEngine;
import com.galrero.pbmobile.PbApplication;
import com.galrero.pbmobile.R;
import com.galrero.pbmobile.hq.myhq.PbMyHqHeadSettingActivity;
import com.galrero.uimanager.data.PbGlobalData;
import com.galrero.uimanager.data.PbSelfStockManager;
import com.sun.net.httpserver.HttpServer;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system settings page (805007) as a user runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class PbSystemSettingActivityTest {

    /**
     * A new server per test, stopped in tearDown so the port is released.
     */
    private HttpServer server;
    /**
     * The handler runs on the server's own thread, so tests read this queue with timed polls
     * instead of checking it at once.
     */
    private final BlockingQueue<String> uploads = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // With status 1 the page opens normally; the guest test shows that -1 closes it and opens
        // the start page instead.
        PbApplication.APP_STATUS = 1;
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cloud/selfstock", exchange -> {
            uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "{\"code\":\"0\"}".getBytes(StandardCharsets.UTF_8);
            // The exact length is sent before the body is written, and close ends the exchange.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // The page posts its uploads to whatever URL this setting holds.
        PbGlobalData.getInstance().setSetting(PbGlobalData.KEY_CLOUD_SELF_STOCK_URL,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/cloud/selfstock");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Unsaved keys read as false, so a toggle that was never touched reads false.
     */
    private static boolean pref(String key) {
        return PbPreferenceEngine.getInstance().getBoolean("MySettingConfig", key, false);
    }

    /**
     * Resolves a colour resource to the int that getCurrentTextColor returns.
     */
    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    @Test
    public void togglesSyncSideAndRows() throws Exception {
        // Non-empty login info keeps the sync row visible; the guest test clears it to hide the
        // row.
        PbGlobalData.getInstance().setLoginInfo("10001", 6, "pwd");
        JSONObject cloudUser = new JSONObject();
        cloudUser.put("token", "tk-1");
        cloudUser.put("userId", "u-1");
        PbGlobalData.getInstance().setCloudCertifyTokenInfo(cloudUser);
        // commit writes synchronously, so the list is stored before the page opens and reads it.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(PbSelfStockManager.SELF_STOCK_FILE, Context.MODE_PRIVATE).edit()
                .putString(PbSelfStockManager.KEY_SELF_STOCK_LIST, "[{\"market\":\"1000\",\"code\":\"600000\"}]")
                .commit();

        Activity page = Robolectric.buildActivity(PbSystemSettingActivity.class).setup().get();
        assertEquals("系统设置", ((TextView) page.findViewById(R.id.tv_public_head_middle_name)).getText().toString());
        RadioButton cloud = page.findViewById(R.id.rb_cloud_side);
        RadioButton local = page.findViewById(R.id.rb_local_side);
        assertEquals(View.VISIBLE, page.findViewById(R.id.rlayout_self_sync_setting).getVisibility());

        // Nothing stored: cloud side is chosen on opening, which uploads the local list.
        assertTrue(cloud.isChecked());
        // Waits up to five seconds for the upload sent when the page opened on the cloud side.
        JSONObject sent = (JSONObject) JSONValue.parse(uploads.poll(5, TimeUnit.SECONDS));
        assertEquals("tk-1", sent.getAsString("token"));
        assertEquals("u-1", sent.getAsString("userId"));
        assertEquals("3", sent.getAsString("type"));
        assertEquals("600000", ((JSONObject) ((JSONArray) sent.get("selfStockList")).get(0)).getAsString("code"));

        // toggles save at once
        ((ToggleButton) page.findViewById(R.id.tb_yujing_msg_setting)).performClick();
        ((ToggleButton) page.findViewById(R.id.tb_crossline_follow_setting)).performClick();
        assertTrue(pref("IsYuJingMsgSet"));
        assertTrue(pref("PREF_KEY_IS_CROSSLINE_FOLLOW_KLINE"));
        // The system message switch was never clicked, so it still reads false.
        assertFalse(pref("IsSystemMsgSet"));

        // local side: stored true, drawn as chosen, no upload
        local.performClick();
        // The stored flag is true for the local side and false for the cloud side.
        assertTrue(pref("IsSelfSyncSet"));
        assertEquals(color(R.color.pb_color15), local.getCurrentTextColor());
        assertEquals(color(R.color.pb_color17), cloud.getCurrentTextColor());
        // A null after 300 ms shows that choosing the local side sent nothing in that time.
        assertNull(uploads.poll(300, TimeUnit.MILLISECONDS));

        // back to cloud: stored false, colours swap, uploaded again
        cloud.performClick();
        assertFalse(pref("IsSelfSyncSet"));
        assertEquals(color(R.color.pb_color15), cloud.getCurrentTextColor());
        assertEquals(color(R.color.pb_color17), local.getCurrentTextColor());
        assertNotNull(uploads.poll(5, TimeUnit.SECONDS));

        // opening again shows the saved state
        Activity again = Robolectric.buildActivity(PbSystemSettingActivity.class).setup().get();
        assertTrue(((ToggleButton) again.findViewById(R.id.tb_yujing_msg_setting)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.tb_system_msg_setting)).isChecked());
        assertTrue(((ToggleButton) again.findViewById(R.id.tb_crossline_follow_setting)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.rb_cloud_side)).isChecked());

        // the four rows open their pages; each shows its title and closes on back
        int[] rows = {R.id.rlayout_title_setting, R.id.rlayout_myhq_setting,
                R.id.rlayout_average_line_setting, R.id.rlayout_indicator_setting};
        // rows, pages and titles line up by index: the row at i must open pages[i], whose header
        // shows titles[i].
        Class<?>[] pages = {PbTitleSettingActivity.class, PbMyHqHeadSettingActivity.class,
                PbMyAverageLineSettingActivity.class, PbIndicatorSettingActivity.class};
        String[] titles = {"标题设置", "行情表头设置", "均线设置", "指标设置"};
        for (int i = 0; i < rows.length; i++) {
            again.findViewById(rows[i]).performClick();
            Intent started = shadowOf(again).getNextStartedActivity();
            assertEquals(pages[i].getName(), started.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity sub = Robolectric.buildActivity((Class<Activity>) pages[i], started).setup().get();
            assertEquals(titles[i], ((TextView) sub.findViewById(R.id.tv_public_head_middle_name)).getText().toString());
            sub.findViewById(R.id.img_public_head_left_back).performClick();
            assertTrue(sub.isFinishing());
        }
    }

    @Test
    public void guestDoesNotSeeSyncRow() {
        // opened before the start page ran: the page closes and the start page opens; then start the app
        PbApplication.APP_STATUS = -1;
        // Only create is run, because the page finishes itself during creation at status -1.
        Activity early = Robolectric.buildActivity(PbSystemSettingActivity.class).create().get();
        assertTrue(early.isFinishing());
        // The restart is read from the application's shadow, not from the finishing activity.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.galrero.pbmobile.startup.PbStartupActivity.class.getName(), restart.getComponent().getClassName());
        Robolectric.buildActivity(com.galrero.pbmobile.startup.PbStartupActivity.class, restart).setup();
        // Empty login info with type 0 makes the user a guest for the next page.
        PbGlobalData.getInstance().setLoginInfo("", 0, "");
        Activity page = Robolectric.buildActivity(PbSystemSettingActivity.class).setup().get();
        assertEquals(View.GONE, page.findViewById(R.id.rlayout_self_sync_setting).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.self_sync_upline).getVisibility());
    }
}

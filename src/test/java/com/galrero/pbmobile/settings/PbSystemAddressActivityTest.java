package com.galrero.pbmobile.settings;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galrero.commutils.fileutils.PbPreferenceEngine;
import com.galrero.hqunit.PbHQService;
import com.galrero.pbmobile.PbApplication;
import com.galrero.pbmobile.R;
import com.galrero.uimanager.data.PbJYDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system address page (805008) and the quote server chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class PbSystemAddressActivityTest {

    private static final String AUTO = "自动选择最快服务器";

    @Before
    public void setUp() {
        PbApplication.APP_STATUS = 1;
        // the quote module is one object for the whole run; the test leaves it as it found it
        PbHQService.getInstance().setSpecficServer(-1);
    }

    private static String text(PbSystemAddressActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the chooser from the page, taps a row, and hands its result back as Android does. */
    private static void choose(ActivityController<PbSystemAddressActivity> page, int position) {
        PbSystemAddressActivity a = page.get();
        a.findViewById(R.id.choose_hq_port).performClick();
        Intent chooserIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        page.pause().stop();

        ActivityController<PbHqServerActivity> chooser =
                Robolectric.buildActivity(PbHqServerActivity.class, chooserIntent).setup();
        ListView list = (ListView) chooser.get().findViewById(R.id.lv_hq_server);
        assertEquals(Arrays.asList(AUTO, "行情主站一", "行情主站二", "行情备用站"),
                chooserIntent.getStringArrayListExtra("ServerList"));
        // the saved choice is highlighted
        int saved = PbPreferenceEngine.getInstance().getInt("MySettingConfig", "HQ_SERVER", 0);
        assertEquals(a.getResources().getColor(R.color.pb_color1),
                ((TextView) list.getAdapter().getView(saved, null, list)).getCurrentTextColor());
        list.performItemClick(list.getChildAt(position), position, position);
        assertTrue(chooser.get().isFinishing());
        assertEquals(position, PbPreferenceEngine.getInstance().getInt("MySettingConfig", "HQ_SERVER", -9));
        assertEquals(22, shadowOf(chooser.get()).getResultCode());
        Intent result = shadowOf(chooser.get()).getResultIntent();
        chooser.pause();

        // as on a device, the page gets the result and resumes before the module's messages run
        shadowOf(a).receiveResult(chooserIntent, 22, result);
        page.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsServersAndSwitchesQuoteServer() {
        int cid = PbJYDataManager.getInstance().Request_Login("6", "88001001", "123456", 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<PbSystemAddressActivity> page =
                Robolectric.buildActivity(PbSystemAddressActivity.class).setup();
        PbSystemAddressActivity a = page.get();

        // connected to the fastest online node (127.0.0.22), masked; the automatic entry chosen
        assertEquals("127.xx.xx.22", text(a, R.id.current_port));
        assertEquals(AUTO, text(a, R.id.choose_server));
        // trade servers of the supported login type "6" only
        ListView jy = (ListView) a.findViewById(R.id.lv_system_jy_address);
        assertEquals(2, jy.getAdapter().getCount());
        assertEquals("期权交易主站", jy.getAdapter().getItem(0));
        // the logged-in user's server is highlighted
        TextView row = (TextView) jy.getAdapter().getView(0, null, jy);
        assertEquals(a.getResources().getColor(R.color.pb_color1), row.getCurrentTextColor());
        PbJYDataManager.getInstance().logoutAccount(cid);

        // a specific server: the loading dialog is closed by status 20
        choose(page, 1);
        assertEquals("行情主站一", text(a, R.id.choose_server));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("正在连接行情服务器…", ((TextView) loading.findViewById(R.id.loading_text)).getText().toString());
        assertFalse(loading.isShowing());
        assertTrue(ShadowToast.showedToast("行情服务器连接成功"));
        assertEquals("127.xx.xx.21", text(a, R.id.current_port));

        // back to automatic: status 21 resets the label and HQ_SERVER, then 20 reconnects
        choose(page, 0);
        assertEquals(AUTO, text(a, R.id.choose_server));
        assertEquals(0, PbPreferenceEngine.getInstance().getInt("MySettingConfig", "HQ_SERVER", -9));
        assertEquals("127.xx.xx.22", text(a, R.id.current_port));

        // an offline node: status 1, the disconnected toast
        choose(page, 3);
        assertTrue(ShadowToast.showedToast("网络连接已断开"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        choose(page, 0);
        assertEquals("127.xx.xx.22", text(a, R.id.current_port));
        page.pause().stop().destroy();

        // a saved position the current server list lacks: the automatic entry is shown
        PbPreferenceEngine.getInstance().saveInt("MySettingConfig", "HQ_SERVER", 7);
        ActivityController<PbSystemAddressActivity> again = Robolectric.buildActivity(PbSystemAddressActivity.class).setup();
        assertEquals(AUTO, text(again.get(), R.id.choose_server));
        again.pause().stop().destroy();
    }
}

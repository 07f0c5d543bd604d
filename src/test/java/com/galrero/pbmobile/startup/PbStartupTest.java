/*
 * Starts the app through PbStartupActivity and runs all queued main-thread work. It then checks
 * that the app status is 1 and that the newest dialog is showing. The dialog's title, content and
 * both button labels must match the privacy data held by PbGlobalData, with each literal
 * backslash-n in the stored content shown as a real line break.
 */
package com.galrero.pbmobile.startup;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.galrero.pbmobile.PbApplication;
import com.galrero.pbmobile.R;
import com.galrero.uimanager.data.PbGlobalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app starts through PbStartupActivity and reaches the privacy dialog built from the
 * settings file.
 */
@RunWith(RobolectricTestRunner.class)
public class PbStartupTest {

    @Test
    public void startReachesPrivacyDialogFromSettings() {
        Robolectric.buildActivity(PbStartupActivity.class).setup();
        // Dialog display is queued on the main looper, so it must be drained before
        // getLatestDialog can return the privacy dialog.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, PbApplication.APP_STATUS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        PbGlobalData data = PbGlobalData.getInstance();
        assertEquals("隐私政策", data.getprivacyPoliciesTitle());
        assertEquals(data.getprivacyPoliciesTitle(), text(dialog, R.id.tv_risk_title));
        String content = text(dialog, R.id.tv_risk_msg);
        // The stored content keeps backslash-n as two characters, so the expected text applies the
        // same replace; the next assertion makes sure at least one break exists and the replace
        // was not a no-op.
        assertEquals(data.getPrivacyPoliciesContent().replace("\\n", "\n"), content);
        assertTrue(content.contains("\n"));
        assertEquals("同意", text(dialog, R.id.btn_risk_pos));
        assertEquals("不同意", text(dialog, R.id.btn_risk_neg));
    }

    /**
     * Throws if the id is absent from the dialog (null) or is not a TextView.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}

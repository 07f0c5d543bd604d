/*
 * Opens the trade settings activity and checks the ZQ order defaults: count, step and price mode,
 * each saved to MySettingConfig as soon as the user edits it. Count and step start at 100 and save
 * on each text change. Empty text keeps the last saved value. A zero count, or a zero or negative
 * step, raises a warning dialog whose two buttons both restore 100, while a negative count is
 * ignored. pickPriceMode opens the price pop-up and taps a row, which stores a mode plus a CHAOYI
 * flag; the round-trip test checks that each row's pair reads back as the same name on a new page.
 */
package com.galrero.pbmobile.settings;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galrero.commutils.fileutils.PbPreferenceEngine;
import com.galrero.pbmobile.PbApplication;
import com.galrero.pbmobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ZQ trade defaults on the trade settings page (805006).
 */
@RunWith(RobolectricTestRunner.class)
public class PbZQTradeSettingFragmentTest {

    @Before
    public void setUp() {
        // Status 1 lets the page open instead of closing toward the start page.
        PbApplication.APP_STATUS = 1;
    }

    private static Activity openPage() {
        // setup runs the whole lifecycle, so the fragment's views exist before they are looked up.
        return Robolectric.buildActivity(PbTradeSettingActivity.class).setup().get();
    }

    private static int prefInt(String key) {
        // -999 is a default the page never writes, so it shows when a key was never saved.
        return PbPreferenceEngine.getInstance().getInt("MySettingConfig", key, -999);
    }

    private static boolean prefBool(String key) {
        return PbPreferenceEngine.getInstance().getBoolean("MySettingConfig", key, false);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the price label and picks the row at index in the pop-up window. */
    private static void pickPriceMode(Activity a, int index) {
        a.findViewById(R.id.tv_my_default_order_price_set).performClick();
        // The pop-up is taken from the application shadow as the latest one shown.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        ListView list = pop.getContentView().findViewById(R.id.lv_more_kline_pop);
        assertEquals(4, list.getAdapter().getCount());
        // The adapter's own view for the row is passed, with position and id both set to the
        // index.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        // Picking a row also closes the pop-up.
        assertFalse(pop.isShowing());
    }

    @Test
    public void defaultsSaveWarnAndPick() {
        Activity page = openPage();
        assertEquals("交易设置", text(page, R.id.tv_public_head_middle_name));
        EditText count = page.findViewById(R.id.et_my_defalut_order_count_set);
        EditText step = page.findViewById(R.id.et_my_defalut_order_count_add_num);
        assertEquals("100", count.getText().toString());
        assertEquals("100", step.getText().toString());
        assertEquals("对手价", text(page, R.id.tv_my_default_order_price_set));

        // Setting the text alone saves the value; no focus change or button is needed.
        count.setText("250");
        step.setText("5");
        assertEquals(250, prefInt("DefaultOrderCount_ZQ"));
        assertEquals(5, prefInt("DefaultOrderCount_AddNum_ZQ"));
        // Empty text is not saved, so 250 stays stored.
        count.setText("");
        assertEquals(250, prefInt("DefaultOrderCount_ZQ"));

        // 0: warning dialog, its positive button restores 100
        count.setText("0");
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("警告", ((TextView) warning.findViewById(R.id.tv_alert_title)).getText().toString());
        // The positive button puts 100 back in the field and in the preferences.
        warning.findViewById(R.id.btn_alert_pos).performClick();
        assertFalse(warning.isShowing());
        assertEquals("100", count.getText().toString());
        assertEquals(100, prefInt("DefaultOrderCount_ZQ"));

        // negative step: warning, its negative button restores 100 too
        step.setText("-3");
        warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        // The negative button restores 100 just as the positive one does.
        warning.findViewById(R.id.btn_alert_neg).performClick();
        assertFalse(warning.isShowing());
        assertEquals("100", step.getText().toString());
        assertEquals(100, prefInt("DefaultOrderCount_AddNum_ZQ"));

        // Row 3 is stored as mode 0 with the CHAOYI flag set.
        pickPriceMode(page, 3);
        assertEquals("对手价超一", text(page, R.id.tv_my_default_order_price_set));
        assertEquals(0, prefInt("DefaultOrderMode_ZQ"));
        assertTrue(prefBool("DefaultOrderMode_CHAOYI_ZQ"));
    }

    @Test
    public void priceModeMappingRoundTrips() {
        // Row i is expected to store storedMode[i] and storedChaoYi[i]; rows 0 and 3 both store
        // mode 0 and differ only in the flag.
        int[] storedMode = {0, 1, 2, 0};
        boolean[] storedChaoYi = {false, false, false, true};
        for (int i = 0; i < 4; i++) {
            // A new page each round, so the previous round's saved pair is what it opens with.
            pickPriceMode(openPage(), i);
            assertEquals(storedMode[i], prefInt("DefaultOrderMode_ZQ"));
            assertEquals(storedChaoYi[i], prefBool("DefaultOrderMode_CHAOYI_ZQ"));
            // a new page reads the stored pair back to the same name
            assertEquals(PbZQTradeSettingFragment.OrderPriceModeNames[i],
                    text(openPage(), R.id.tv_my_default_order_price_set));
        }
    }

    @Test
    public void onlyStepWarnsOnNegative() {
        Activity page = openPage();
        EditText count = page.findViewById(R.id.et_my_defalut_order_count_set);
        EditText step = page.findViewById(R.id.et_my_defalut_order_count_add_num);
        // Counts the dialogs already shown, so only ones raised by the edits below are compared.
        int shown = ShadowDialog.getShownDialogs().size();

        // a negative count is neither saved nor warned about
        count.setText("-5");
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // The negative count leaves the stored value at 100.
        assertEquals(100, prefInt("DefaultOrderCount_ZQ"));

        // a zero step warns
        step.setText("0");
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}

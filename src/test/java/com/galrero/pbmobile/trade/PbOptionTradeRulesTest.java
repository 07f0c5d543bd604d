/*
 * Robolectric tests that pin the option trade rules: the floating gain, value and percent maths of
 * PbTradeDetailUtils, the distinct quote subscription list built from trade rows, and which rows
 * of OptionEntrustAdapter show a working cancel button. Rows are JSONObjects keyed by numeric
 * field strings, and tradeRow fills only the market and code. The adapter test posts clicks
 * through a main-looper Handler and reads back copies of the messages it received.
 */
package com.galrero.pbmobile.trade;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.galrero.pbmobile.R;
import com.galrero.pbmobile.trade.optionandstockpages.options.adapters.OptionEntrustAdapter;
import com.galrero.pbmobile.trade.tradedetailpages.utils.PbTradeDetailUtils;
import com.galrero.uimanager.data.PbCodeInfo;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the option pages rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PbOptionTradeRulesTest {

    @Test
    public void optionMaths() {
        // holder: (price - cost) x qty x unit; writer the opposite
        assertEquals("1500.00", PbTradeDetailUtils.calFloatingGain(true, "0.1250", "0.1100", 10000, "10"));
        // Both lines use (0.1250 - 0.1100) x 10000 x 10 = 1500, and the writer's result only has
        // the sign flipped.
        assertEquals("-1500.00", PbTradeDetailUtils.calFloatingGain(false, "0.1250", "0.1100", 10000, "10"));
        // value: price x multiplier x qty
        assertEquals("1575.00", PbTradeDetailUtils.calShiZhi(false, "0.0315", 10000, "5"));
        // percent: (price - cost) / cost; zero cost has none
        assertEquals("13.64%", PbTradeDetailUtils.calFloatingGainPercent(true, "0.1250", "0.1100"));
        // The line above rounds (0.1250 - 0.1100) / 0.1100 = 0.13636 to 13.64%, and here (0.05 -
        // 0.10) / 0.10 = -0.5 gives -50.00%.
        assertEquals("-50.00%", PbTradeDetailUtils.calFloatingGainPercent(true, "0.05", "0.10"));
        // A zero cost yields the "-" placeholder instead of a division by zero.
        assertEquals("-", PbTradeDetailUtils.calFloatingGainPercent(true, "0.05", "0"));
        // a price that is not a number ("----") counts as 0
        assertFalse(PbTradeDetailUtils.isNumeric("----"));
        assertTrue(PbTradeDetailUtils.isNumeric("-0.5"));
        // Taken as 0, the price gives (0 - 0.1100) x 10000 x 1 = -1100.00.
        assertEquals("-1100.00", PbTradeDetailUtils.calFloatingGain(true, "----", "0.1100", 10000, "1"));
        // a pending order may have filled once the quote crosses its price
        assertTrue(PbTradeDetailUtils.isPriceCrossed(true, 0.12, 0.125));
        // With true, a first value below the second counts as crossed and a first value above it
        // does not.
        assertFalse(PbTradeDetailUtils.isPriceCrossed(true, 0.13, 0.125));
        // With false the comparison is reversed, so 0.13 against 0.125 is crossed.
        assertTrue(PbTradeDetailUtils.isPriceCrossed(false, 0.13, 0.125));
        // With false, 0 lies below 0.125 and so is not crossed.
        assertFalse(PbTradeDetailUtils.isPriceCrossed(false, 0, 0.125));
    }

    @Test
    public void subscriptionListIsDistinctPerMarketAndCode() {
        // Five rows hold one exact duplicate (SHQQ 10009001) and two SHFE codes that differ only
        // in letter case.
        JSONArray rows = new JSONArray();
        rows.add(tradeRow("SHQQ", "10009001"));
        rows.add(tradeRow("SHQQ", "10009002"));
        rows.add(tradeRow("SHQQ", "10009001"));
        rows.add(tradeRow("SHFE", "cu2703C80000"));
        rows.add(tradeRow("SHFE", "CU2703C80000"));
        List<PbCodeInfo> codes = PbTradeDetailUtils.getDistinctHQCodes(rows);
        // Three entries remain, so both the exact duplicate and one of the case variants are
        // dropped.
        assertEquals(3, codes.size());
        // Entries keep the order in which each code first appears, and the SHQQ trade market maps
        // to quote market 1001.
        assertEquals(1001, codes.get(0).MarketID);
        assertEquals("10009001", codes.get(0).ContractID);
        assertEquals("10009002", codes.get(1).ContractID);
        // The surviving SHFE entry maps to quote market 4000.
        assertEquals(4000, codes.get(2).MarketID);
    }

    @Test
    public void onlyReportedOrPartFilledOrdersCanBeCancelled() {
        // The adapter needs a real Activity context to inflate its row layout.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Message> posted = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied because the Looper recycles the original once
                // handleMessage returns.
                posted.add(Message.obtain(msg));
            }
        };
        OptionEntrustAdapter adapter = new OptionEntrustAdapter(activity, handler);
        JSONArray orders = new JSONArray();
        // One order row for each status value from 0 to 6, stored as a string under "156".
        for (int status = 0; status <= 6; status++) {
            JSONObject order = tradeRow("SHQQ", "10009001");
            order.put("156", String.valueOf(status));
            orders.add(order);
        }
        adapter.setResultData(orders);
        FrameLayout parent = new FrameLayout(activity);
        for (int i = 0; i < orders.size(); i++) {
            View cancel = adapter.getView(i, null, parent).findViewById(R.id.pb_qq_wt_cancel);
            // Row index equals status here, so only statuses 1 and 2 may show the cancel button.
            boolean cancellable = i == 1 || i == 2;
            assertEquals("status " + i, cancellable ? View.VISIBLE : View.GONE, cancel.getVisibility());
            if (cancellable) {
                // A click only posts to the handler, and nothing is delivered until the main
                // looper is drained.
                cancel.performClick();
            }
        }
        // Draining runs handleMessage for each posted click, in click order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, posted.size());
        assertEquals(100011, posted.get(0).what);
        // arg1 carries the row position, so the two messages come from rows 1 and 2 in that order.
        assertEquals(1, posted.get(0).arg1);
        assertEquals(2, posted.get(1).arg1);
    }

    /**
     * Builds the smallest row the utilities read, with the market under "54" and the code under
     * "63".
     */
    private static JSONObject tradeRow(String market, String code) {
        JSONObject row = new JSONObject();
        row.put("54", market);
        row.put("63", code);
        return row;
    }
}

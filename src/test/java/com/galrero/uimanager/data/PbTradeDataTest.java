/*
 * Logs in against the reset PbTradeService simulator and drives orders through PbJYDataManager,
 * then checks the caches of PbTradeData. These are today's orders, deals, positions and money, the
 * frozen close quantity, and the trade-to-quote code conversion. Each cache is a JSONObject with
 * its rows under "data", which rows() unwraps. tearDown logs out and clears the current cid, so
 * the singleton does not carry the account into other tests.
 */
package com.galrero.uimanager.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrero.pbmobile.trade.optionandstockpages.options.datamanagers.OptionDataManager;
import com.galrero.tradeunit.PbTradeService;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Executors;

/**
 * The cache rules of PbTradeData as PbJYDataManager applies the trade module's messages: a fill
 * reaches orders, deals, positions and money; a pending close order holds its quantity back.
 */
@RunWith(RobolectricTestRunner.class)
public class PbTradeDataTest {
    /**
     * The cid from the login in setUp, used to log that account out in tearDown.
     */
    private int cid;

    @Before
    public void setUp() {
        PbTradeService.getInstance().reset();
        // Replies to the login arrive through the main looper, so it is drained before the test
        // reads any state.
        cid = PbJYDataManager.getInstance().Request_Login("6", "88001001", "123456", 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        PbJYDataManager.getInstance().logoutAccount(cid);
        PbJYDataManager.getInstance().clearCurrentCid();
    }

    @Test
    public void fillUpdatesEveryCacheAndPendingCloseIsFrozen() throws Exception {
        assertEquals(cid, PbJYDataManager.getInstance().getCurrentCid());
        PbTradeData data = PbJYDataManager.getInstance().getCurrentTradeData();
        assertTrue(data.mTradeLoginFlag);
        // The refresh is answered through the main looper, after which three orders are cached.
        PbJYDataManager.getInstance().wtSynFlash();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, rows(data.GetDRWT()).size());

        // 卖平 2 at 0.1200: crosses the latest 0.1250, fills there
        PbJYDataManager.getInstance().Request_WT(-1, 1, 1, "SHQQ", "10009001", "1", "1", "2", "0.1200", "", "", "0", "");
        // 卖平 1 at 0.2000: stays reported
        PbJYDataManager.getInstance().Request_WT(-1, 1, 1, "SHQQ", "10009001", "1", "1", "1", "0.2000", "", "", "0", "");
        // Both order replies and the fill are applied when the looper is drained.
        shadowOf(Looper.getMainLooper()).idle();

        // The newest order comes first, so row 0 is the 0.2000 order and row 1 is the 0.1200 one.
        JSONObject newest = (JSONObject) rows(data.GetDRWT()).get(0);
        JSONObject filled = (JSONObject) rows(data.GetDRWT()).get(1);
        assertEquals(PbTradeData.WT_STATUS_REPORTED, newest.getAsString("156"));
        assertEquals(PbTradeData.WT_STATUS_FILLED, filled.getAsString("156"));
        // The fill is priced at the latest quote, 0.1250, and not at the order price of 0.1200.
        assertEquals("0.1250", filled.getAsString("114"));
        assertEquals(3, rows(data.GetDRCJ()).size());
        JSONObject position = null;
        // Scans all positions, and the last row with the code wins.
        for (Object o : rows(data.GetHoldStock())) {
            if ("10009001".equals(((JSONObject) o).getAsString("63"))) {
                position = (JSONObject) o;
            }
        }
        assertEquals("8", position.getAsString("135"));
        // 200000 + 0.125 x 10000 x 2 - fee 2 x 5
        JSONObject money = (JSONObject) rows(data.GetMoney()).get(0);
        // 200000 + 0.125 x 10000 x 2 = 202500, and the fee of 2 x 5 = 10 leaves 202490.00.
        assertEquals("202490.00", money.getAsString(PbTradeData.FIELD_MONEY_AVAILABLE));
        // The pending 1-lot close is frozen on the true side, and nothing is frozen on the false
        // side.
        assertEquals(1, data.GetDJSL("10009001", "SHQQ", true, 0));
        assertEquals(0, data.GetDJSL("10009001", "SHQQ", false, 0));
        assertEquals(2, data.GetDRWT_CD().size());
        // available = held 8 - the pending close 1 (the page computes it off the main thread)
        Executors.newSingleThreadExecutor().submit(() -> OptionDataManager.getInstance().refreshPositionData()).get();
        // The refresh writes the available quantity into the same position object read above.
        assertEquals("7", position.getAsString("137"));
    }

    @Test
    public void tradeToQuoteConversion() {
        StringBuffer code = new StringBuffer();
        StringBuffer name = new StringBuffer();
        // SHQQ maps to quote market 1001, with the code copied and the name filled in.
        assertEquals(1001, PbTradeData.GetHQMarketAndCodeFromTradeMarketAndCode("SHQQ", "10009001", code, name));
        assertEquals("10009001", code.toString());
        assertEquals("50ETF购12月2800", name.toString());
        // An unknown market returns -1, accepts a null name buffer and still empties the code
        // buffer.
        assertEquals(-1, PbTradeData.GetHQMarketAndCodeFromTradeMarketAndCode("NONE", "10009001", code, null));
        assertEquals("", code.toString());
    }

    private static JSONArray rows(JSONObject table) {
        return (JSONArray) table.get("data");
    }
}

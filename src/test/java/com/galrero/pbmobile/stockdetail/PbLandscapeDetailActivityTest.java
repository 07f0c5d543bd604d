/*
 * Opens PbLandscapeDetailActivity from an intent carrying code, market, group flag and view type,
 * and inspects the fragment placed in the landscape frame layout. One test covers an option
 * contract with no cached quote: the page builds its record from the name table and market info
 * and stores it in the QQ cache only. Another covers a futures option group, which gets the option
 * fragment, and a futures contract and a deferred-flag contract, which both get the futures
 * fragment with its stock flag off or on. The last test sends a quote push through the top page's
 * handler and then forces a quote reconnect, checking the shown price after each.
 */
package com.galrero.pbmobile.stockdetail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.galrero.hqunit.PbHQService;
import com.galrero.pbmobile.PbApplication;
import com.galrero.pbmobile.R;
import com.galrero.uimanager.data.PbHQDataManager;
import com.galrero.uimanager.data.PbStockRecord;
import com.galrero.uimanager.uicontroll.PbUIManager;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The landscape detail page picks its fragment by the market kind and builds the
 * record of a contract missing from the quote cache.
 */
@RunWith(RobolectricTestRunner.class)
public class PbLandscapeDetailActivityTest {

    @Before
    public void setUp() {
        // Sets the status PbStartupTest sees after a normal start, so each test opens the detail
        // page as if startup had already finished.
        PbApplication.APP_STATUS = 1;
    }

    /**
     * Market and group flag go in as short extras and the view type as an int; setup() takes the
     * activity through create, start and resume, so the fragment's views exist on return.
     */
    private static PbLandscapeDetailActivity open(short market, String code, short groupFlag, int viewType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PbLandscapeDetailActivity.class);
        intent.putExtra(PbLandscapeDetailActivity.INTENT_KEY_CODE, code);
        intent.putExtra(PbLandscapeDetailActivity.INTENT_KEY_MARKET, market);
        intent.putExtra(PbLandscapeDetailActivity.INTENT_KEY_GROUPFLAG, groupFlag);
        intent.putExtra(PbLandscapeDetailActivity.INTENT_KEY_VIEW_TYPE, viewType);
        return Robolectric.buildActivity(PbLandscapeDetailActivity.class, intent).setup().get();
    }

    /**
     * Returns whatever fragment fills the landscape frame; the casts in the tests fail with
     * ClassCastException when the page picks the other kind.
     */
    private static Fragment shown(PbLandscapeDetailActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.framelayout_detail_landscape_activity);
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void optionMissingFromCacheIsBuiltFromNameTableAndMarketInfo() {
        // 10009003 is in the name table but the quote server has no quote for it
        PbLandscapeDetailActivity a = open((short) 1001, "10009003", (short) 0, 5);

        PbQiQuanDetaiLandscapelFragment f = (PbQiQuanDetaiLandscapelFragment) shown(a);
        assertEquals(5, f.getViewType());
        assertEquals("50ETF购12月3000", text(f, R.id.tv_landscape_name));
        assertEquals("10009003", text(f, R.id.tv_landscape_code));
        // With no quote, the price field shows the placeholder instead of a number.
        assertEquals("--", text(f, R.id.tv_landscape_price));

        PbStockRecord cached = new PbStockRecord();
        // Reading the record back from the QQ cache proves the page both built and stored it. Its
        // fields come from the market info: four price decimals, multiplier 10000, two trade
        // sessions, the first starting at 930 and the second ending at 1500.
        assertTrue(PbHQDataManager.getInstance().getHQData_QQ().getData(cached, (short) 1001, "10009003", false));
        assertEquals("SHQQ", cached.MarketCode);
        assertEquals(4, cached.PriceDecimal);
        assertEquals(10000, cached.Multiplier);
        assertEquals(1, cached.GroupFlag);
        assertEquals(2, cached.TradeFields);
        assertEquals(930, cached.Start[0]);
        assertEquals(1500, cached.End[1]);
        // The built record must land only in the option cache, not in the Other cache.
        assertFalse(PbHQDataManager.getInstance().getHQData_Other().getData(new PbStockRecord(), (short) 1001, "10009003", false));
    }

    @Test
    public void otherKindsShowTheFuturesFragmentWithTheStockFlag() {
        // futures option group (flag bit 1 of a futures market): the option page, QHQQ cache
        PbLandscapeDetailActivity qhqq = open((short) 4000, "cu2703C80000", (short) 1, 0);
        // Group flag 1 on market 4000 selects the option fragment even though the market is a
        // futures market, and the record goes to the QHQQ cache.
        assertTrue(shown(qhqq) instanceof PbQiQuanDetaiLandscapelFragment);
        assertTrue(PbHQDataManager.getInstance().getHQData_QHQQ().getData(new PbStockRecord(), (short) 4000, "cu2703C80000", false));

        // futures: stock flag off, latest price from the subscribed quote
        PbLandscapeDetailActivity qh = open((short) 4000, "cu2703", (short) 0, 1);
        PbQiHuoDetailLandscapeFragment f = (PbQiHuoDetailLandscapeFragment) shown(qh);
        assertFalse(f.isStock());
        assertEquals("沪铜2703", text(f, R.id.tv_landscape_name));
        // Price and volume come from the subscribed quote; the volume text carries a unit suffix
        // after the number.
        assertEquals("78560", text(f, R.id.tv_landscape_price));
        assertEquals("53210手", text(f, R.id.tv_landscape_volume));

        // Shanghai gold T+D (deferred flag): futures fragment with the stock flag on
        PbLandscapeDetailActivity td = open((short) 6000, "Au(T+D)", (short) 2, 0);
        PbQiHuoDetailLandscapeFragment g = (PbQiHuoDetailLandscapeFragment) shown(td);
        assertTrue(g.isStock());
        assertEquals("612.35", text(g, R.id.tv_landscape_price));
    }

    @Test
    public void quotePushesAndTheQuoteReconnectReachTheShownPage() {
        PbHQService.getInstance().setSpecficServer(-1);
        Fragment f = shown(open((short) 1001, "10009002", (short) 0, 0));
        assertEquals("0.0315", text(f, R.id.tv_landscape_price));

        // the quote module caches a new price and pushes the contract to the page on top
        PbStockRecord r = new PbStockRecord();
        PbHQDataManager.getInstance().getHQData_QQ().getData(r, (short) 1001, "10009002", false);
        // The cached record is changed and written back before the push, so the page can only show
        // 0.0330 if it re-reads the cache when the push arrives.
        r.NowPrice = 0.0330;
        PbHQDataManager.getInstance().getHQData_QQ().addRecord(r, true);
        Bundle b = new Bundle();
        b.putInt("moduleId", 90000);
        b.putInt("functionNO", 1);
        b.putSerializable("jData", (JSONObject) JSONValue.parse("{\"data\":[{\"2\":\"1001\",\"3\":\"10009002\",\"5\":\"0.033\"}]}"));
        // The message is taken from the handler of whatever page the UI manager reports on top,
        // which is the detail page opened just above.
        Message push = PbUIManager.getInstance().getUIListener(PbUIManager.getInstance().getTopPageId()).getHandler().obtainMessage(1002);
        push.setData(b);
        push.sendToTarget();
        // sendToTarget only queues the message; draining the looper delivers it before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.0330", text(f, R.id.tv_landscape_price));

        // the quote server reconnects (status 20): the page subscribes again and shows the server's quote
        PbHQService.getInstance().HQReConnect(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Going back to 0.0315 shows the page subscribed again and took the server's quote,
        // replacing the value edited locally in the cache.
        assertEquals("0.0315", text(f, R.id.tv_landscape_price));
    }
}

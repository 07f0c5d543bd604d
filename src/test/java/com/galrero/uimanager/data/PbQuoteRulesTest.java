/*
 * Tests that pin the two-pass buffer reads of PbHQService.HQGetConnectionServerInfo and
 * PbTradeSpeedService.TSP_GetServerFromFile, in which a first call reports the length needed and
 * only a buffer with one spare byte gets filled. They also pin the PbDataTools predicates that
 * classify a market id and flag, and the splitting of an option name at its call or put mark.
 */
package com.galrero.uimanager.data;

import com.galrero.hqunit.PbHQService;
import com.galrero.tradespeedunit.PbTradeSpeedService;
import com.galrero.uimanager.data.tools.PbDataTools;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the address page and the landscape page rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PbQuoteRulesTest {

    @Test
    public void twoPassReadsFillOnlyABufferWithRoomForTheText() {
        PbHQService hq = PbHQService.getInstance();
        // A null buffer returns the length the text needs.
        int len = hq.HQGetConnectionServerInfo(null, 10 * 1024);
        byte[] small = new byte[len];
        // A buffer of exactly that length is too small: the call returns the length again and
        // leaves byte 0 at zero.
        assertEquals(len, hq.HQGetConnectionServerInfo(small, small.length));
        assertEquals(0, small[0]);
        // One extra byte is needed, so a buffer of len + 1 gets filled.
        byte[] buf = new byte[len + 1];
        hq.HQGetConnectionServerInfo(buf, buf.length);
        // Only the first len bytes are decoded, which leaves the extra byte out of the string.
        JSONObject info = (JSONObject) JSONValue.parse(new String(buf, 0, len, StandardCharsets.UTF_8));
        assertEquals("行情主站一,行情主站二,行情备用站", info.getAsString("NodeName"));

        PbTradeSpeedService speed = PbTradeSpeedService.getInstance();
        byte[] first = new byte[16];
        // This method takes the length before the buffer, and for a 16-byte buffer it returns the
        // larger length it needs.
        int tlen = speed.TSP_GetServerFromFile(first.length, first);
        assertTrue(tlen > first.length);
        // As before, a buffer that is too small is left unwritten.
        assertEquals(0, first[0]);
        byte[] second = new byte[tlen + 1];
        speed.TSP_GetServerFromFile(second.length, second);
        JSONObject servers = (JSONObject) JSONValue.parse(new String(second, 0, tlen, StandardCharsets.UTF_8));
        // The parsed server list holds a node count of 2 under LoginType_6.
        assertEquals(2, ((JSONObject) servers.get("LoginType_6")).get("NodeCount"));
    }

    @Test
    public void marketKindsFollowTheQuoteDataScheme() {
        // Market 1001 counts as a stock option market and 4000 does not.
        assertTrue(PbDataTools.isStockQiQuan(1001));
        assertFalse(PbDataTools.isStockQiQuan(4000));
        // futures market: the option flag bit splits futures from futures options
        assertTrue(PbDataTools.isStockQH(4000, 0));
        assertFalse(PbDataTools.isStockQH(4000, 1));
        assertTrue(PbDataTools.isStockQHQiQuan(4000, 1));
        // The futures option check also needs the futures market, so 1001 with flag 1 fails.
        assertFalse(PbDataTools.isStockQHQiQuan(1001, 1));
        // Shanghai gold: the deferred bit splits T+D from spot
        assertTrue(PbDataTools.isStockSHGoldTD(6000, 2));
        assertTrue(PbDataTools.isStockSHGoldXH(6000, 0));
        assertFalse(PbDataTools.isStockSHGoldXH(6000, 2));
        assertTrue(PbDataTools.isStockZQ(1000, 0));
        assertTrue(PbDataTools.isStockGJSXH(7000, 0));
        assertTrue(PbDataTools.isStockXH(8000, 0));
        // an unknown market (e.g. an unmatched name table item) is of no kind
        assertFalse(PbDataTools.isStockQH(0, 0) || PbDataTools.isStockZQ(0, 0) || PbDataTools.isStockXH(0, 0));

        ArrayList<String> parts = new ArrayList<>();
        // The split falls right after the put character, and the rest becomes the second part.
        assertTrue(PbDataTools.separateStringByGouGuorCP("50ETF沽12月2800", parts));
        assertEquals(Arrays.asList("50ETF沽", "12月2800"), parts);
        // The list is refilled by each call and not appended to, since it again holds two parts;
        // for a futures code the split falls after the letter C.
        assertTrue(PbDataTools.separateStringByGouGuorCP("cu2703C80000", parts));
        assertEquals(Arrays.asList("cu2703C", "80000"), parts);
        // A name with no call or put mark returns false.
        assertFalse(PbDataTools.separateStringByGouGuorCP("沪铜2703", parts));
    }
}

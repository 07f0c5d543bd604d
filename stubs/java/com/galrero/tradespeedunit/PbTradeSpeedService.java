// Stand-in for the trade-speed module (PbModuleTradeSpeed): the trade server nodes per login type, read from
// stubs/resources/tradespeed.json instead of the module's measured server file.
package com.galrero.tradespeedunit;

import com.galrero.commutils.fileutils.PbLog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class PbTradeSpeedService {

    private static PbTradeSpeedService mInstance;

    /** {"LoginType":["6",...],"LoginType_6":{"NodeCount":n,"Node1":{"NodeName","ServiceIP","Port"},...}} */
    private byte[] mServerText = new byte[0];

    public static synchronized PbTradeSpeedService getInstance() {
        if (mInstance == null) {
            mInstance = new PbTradeSpeedService();
        }
        return mInstance;
    }

    private PbTradeSpeedService() {
        try (InputStream in = PbTradeSpeedService.class.getClassLoader().getResourceAsStream("tradespeed.json")) {
            mServerText = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            PbLog.e("PbTradeSpeedService", "cannot read tradespeed.json: " + e);
        }
    }

    /**
     * Two-pass read of the server file: returns its byte length (0 when none) and copies it
     * (0-terminated) only into a buf with room for both.
     */
    public synchronized int TSP_GetServerFromFile(int len, byte[] buf) {
        if (buf != null && Math.min(len, buf.length) > mServerText.length) {
            System.arraycopy(mServerText, 0, buf, 0, mServerText.length);
            buf[mServerText.length] = 0;
        }
        return mServerText.length;
    }
}

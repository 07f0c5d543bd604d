// Stand-in for the trade-speed module (PbModuleTradeSpeed): the trade server nodes per login type, read from
// stubs/resources/tradespeed.json instead of the module's measured server file.
package com.galrero.tradespeedunit;

import com.galrero.commutils.fileutils.PbLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The server file's text: {"LoginType":["6",...],"LoginType_6":{"NodeCount":n,"Node1":{"NodeName",
 * "ServiceIP","Port"},...},...}.
 */
public class PbTradeSpeedService {

    private static final String TAG = "PbTradeSpeedService";
    public static final String DATA_FILE = "tradespeed.json";

    private static PbTradeSpeedService mInstance;

    private final String mServerText;

    public static synchronized PbTradeSpeedService getInstance() {
        if (mInstance == null) {
            mInstance = new PbTradeSpeedService();
        }
        return mInstance;
    }

    private PbTradeSpeedService() {
        String text = "";
        try (InputStream in = PbTradeSpeedService.class.getClassLoader().getResourceAsStream(DATA_FILE)) {
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                text = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
            } else {
                PbLog.e(TAG, "missing " + DATA_FILE);
            }
        } catch (Exception e) {
            PbLog.e(TAG, "cannot read " + DATA_FILE + ": " + e);
        }
        mServerText = text;
    }

    /**
     * Two-pass read of the server file: returns the text's length in bytes (0 when there is no
     * file); the text and a closing 0 byte are copied into buf only when len leaves room for both.
     */
    public synchronized int TSP_GetServerFromFile(int len, byte[] buf) {
        byte[] bytes = mServerText.getBytes(StandardCharsets.UTF_8);
        if (bytes.length == 0) {
            return 0;
        }
        if (buf != null && len >= bytes.length + 1 && buf.length >= bytes.length + 1) {
            System.arraycopy(bytes, 0, buf, 0, bytes.length);
            buf[bytes.length] = 0;
        }
        return bytes.length;
    }
}

// Stand-in for the maker's HTTP utility library (commutils.httputils): an asynchronous HTTP client, written on HttpURLConnection.
package com.galrero.commutils.httputils;

import android.content.Context;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs each request on a background (daemon) thread and reports to its response handler, whose
 * callbacks run on the main thread. Connect and read timeouts are both setTimeout's value.
 */
public class PbAsyncHttpClient {

    private static final int DEFAULT_TIMEOUT = 10 * 1000;

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "PbAsyncHttpClient-" + mCount.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    private volatile int mTimeout = DEFAULT_TIMEOUT;

    /**
     * @param timeout connect and read timeout in milliseconds
     */
    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    /**
     * POSTs params as an url-encoded form.
     */
    public void post(String url, PbRequestParams params, PbAsyncHttpResponseHandler responseHandler) {
        final byte[] body = params == null ? new byte[0] : params.getParamString().getBytes(StandardCharsets.UTF_8);
        submit(url, "application/x-www-form-urlencoded", responseHandler, () -> body);
    }

    /**
     * POSTs the entity's content with the given Content-Type (the entity's own type when null).
     * The context is accepted for the call's form; requests are not grouped by it.
     */
    public void post(Context context, String url, final HttpEntity entity, String contentType,
                     PbAsyncHttpResponseHandler responseHandler) {
        String type = contentType;
        if (type == null && entity != null) {
            Header h = entity.getContentType();
            type = h != null ? h.getValue() : null;
        }
        submit(url, type, responseHandler, () -> {
            if (entity == null) {
                return new byte[0];
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            entity.writeTo(out);
            return out.toByteArray();
        });
    }

    private interface BodySource {
        byte[] get() throws IOException;
    }

    private void submit(final String url, final String contentType, final PbAsyncHttpResponseHandler handler,
                        final BodySource bodySource) {
        final int timeout = mTimeout;
        sExecutor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                byte[] body = bodySource.get();
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                if (contentType != null) {
                    conn.setRequestProperty("Content-Type", contentType);
                }
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body);
                }
                int status = conn.getResponseCode();
                InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                byte[] reply = readAll(in);
                if (handler != null) {
                    handler.sendResponseMessage(status, conn.getContentType(), reply);
                }
            } catch (Throwable t) {
                if (handler != null) {
                    handler.sendFailureMessage(t, null, null);
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                if (handler != null) {
                    handler.sendFinishMessage();
                }
            }
        });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}

// Stand-in for the maker's HTTP utility library (commutils.httputils): the response callback of an async request.
package com.galrero.commutils.httputils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galrero.commutils.fileutils.PbLog;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Receives the outcome of a PbAsyncHttpClient request on the main thread: the worker thread
 * posts messages to a Handler of the main looper, handleMessage turns them into the callbacks.
 * A 2xx reply gives onSuccess(String body); a network error or another status gives
 * onFailure(error, body) (which calls onFailure(error)); onFinish follows either.
 */
public class PbAsyncHttpResponseHandler {

    private static final String TAG = "PbAsyncHttp";

    protected static final int SUCCESS_MESSAGE = 0;
    protected static final int FAILURE_MESSAGE = 1;
    protected static final int FINISH_MESSAGE = 3;

    private final Handler mHandler;

    public PbAsyncHttpResponseHandler() {
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                PbAsyncHttpResponseHandler.this.handleMessage(msg);
            }
        };
    }

    /**
     * Called with the decoded body of a 2xx reply. Override to use it.
     */
    public void onSuccess(String content) {
    }

    /**
     * Called when the request failed. Override to handle it; by default it is logged.
     */
    public void onFailure(Throwable error) {
        PbLog.d(TAG, "request failed: " + error);
    }

    /**
     * Called when the request failed; content is the reply body when there was one (else null).
     */
    public void onFailure(Throwable error, String content) {
        onFailure(error);
    }

    /**
     * Called last, after onSuccess or onFailure.
     */
    public void onFinish() {
    }

    /**
     * Main thread: turns a posted message into its callback.
     */
    protected void handleMessage(Message msg) {
        Object[] args;
        switch (msg.what) {
            case SUCCESS_MESSAGE:
                args = (Object[]) msg.obj;
                handleSuccessMessage((Integer) args[0], (String) args[1], (byte[]) args[2]);
                break;
            case FAILURE_MESSAGE:
                args = (Object[]) msg.obj;
                handleFailureMessage((Throwable) args[0], (String) args[1], (byte[]) args[2]);
                break;
            case FINISH_MESSAGE:
                onFinish();
                break;
            default:
                break;
        }
    }

    void handleSuccessMessage(int statusCode, String contentType, byte[] body) {
        onSuccess(decode(body, contentType));
    }

    void handleFailureMessage(Throwable error, String contentType, byte[] body) {
        onFailure(error, body == null ? null : decode(body, contentType));
    }

    // ---- worker thread side (called by PbAsyncHttpClient) ----

    void sendResponseMessage(int statusCode, String contentType, byte[] body) {
        if (statusCode >= 200 && statusCode < 300) {
            sendMessage(SUCCESS_MESSAGE, new Object[]{statusCode, contentType, body});
        } else {
            sendFailureMessage(new IOException("HTTP status " + statusCode), contentType, body);
        }
    }

    void sendFailureMessage(Throwable error, String contentType, byte[] body) {
        sendMessage(FAILURE_MESSAGE, new Object[]{error, contentType, body});
    }

    void sendFinishMessage() {
        sendMessage(FINISH_MESSAGE, null);
    }

    private void sendMessage(int what, Object obj) {
        mHandler.sendMessage(mHandler.obtainMessage(what, obj));
    }

    /**
     * The body as text in the charset the Content-Type names, UTF-8 when it names none.
     */
    static String decode(byte[] body, String contentType) {
        if (body == null) {
            return null;
        }
        Charset charset = StandardCharsets.UTF_8;
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String p = part.trim();
                if (p.toLowerCase().startsWith("charset=")) {
                    try {
                        charset = Charset.forName(p.substring(8).replace("\"", "").trim());
                    } catch (RuntimeException e) {
                        // unknown charset: keep UTF-8
                    }
                }
            }
        }
        return new String(body, charset);
    }
}

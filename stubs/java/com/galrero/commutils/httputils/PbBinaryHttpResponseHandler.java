// Stand-in for the maker's HTTP utility library (commutils.httputils): a response callback giving the raw reply bytes.
package com.galrero.commutils.httputils;

import java.io.IOException;

/**
 * Gives a 2xx reply as bytes through onSuccess(statusCode, data), provided its Content-Type is one
 * of the allowed types (compared without case and spaces, or matched as a pattern); a reply of
 * another type, without a type, or with a non-2xx status, and a network error, give
 * onFailure(error, content). onFinish follows either.
 */
public class PbBinaryHttpResponseHandler extends PbAsyncHttpResponseHandler {

    private final String[] mAllowedContentTypes;

    public PbBinaryHttpResponseHandler(String[] allowedContentTypes) {
        super();
        mAllowedContentTypes = allowedContentTypes != null ? allowedContentTypes : new String[0];
    }

    /**
     * Called with the body of an accepted reply. Override to use it.
     */
    public void onSuccess(int statusCode, byte[] binaryData) {
    }

    @Override
    void handleSuccessMessage(int statusCode, String contentType, byte[] body) {
        onSuccess(statusCode, body != null ? body : new byte[0]);
    }

    @Override
    void sendResponseMessage(int statusCode, String contentType, byte[] body) {
        if (statusCode >= 200 && statusCode < 300 && !isAllowed(contentType)) {
            sendFailureMessage(new IOException("Content-Type not allowed: " + contentType), contentType, body);
            return;
        }
        super.sendResponseMessage(statusCode, contentType, body);
    }

    private boolean isAllowed(String contentType) {
        if (contentType == null) {
            return false;
        }
        String got = normalise(contentType);
        for (String allowed : mAllowedContentTypes) {
            if (allowed == null) {
                continue;
            }
            if (normalise(allowed).equals(got)) {
                return true;
            }
            try {
                if (contentType.matches(allowed)) {
                    return true;
                }
            } catch (RuntimeException e) {
                // not a valid pattern: only the plain comparison counts
            }
        }
        return false;
    }

    private static String normalise(String type) {
        return type.replaceAll("\\s+", "").toLowerCase();
    }
}

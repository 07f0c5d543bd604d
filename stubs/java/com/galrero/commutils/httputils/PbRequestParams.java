// Stand-in for the maker's HTTP utility library (commutils.httputils): form parameters of a request.
package com.galrero.commutils.httputils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form parameters, sent as application/x-www-form-urlencoded (UTF-8) in insertion order.
 * A null key or value is not sent.
 */
public class PbRequestParams {

    private final Map<String, String> mParams = new LinkedHashMap<>();

    public void put(String key, String value) {
        if (key != null && value != null) {
            mParams.put(key, value);
        }
    }

    /**
     * The url-encoded form text, e.g. "a=1&b=x%20y".
     */
    String getParamString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : mParams.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}

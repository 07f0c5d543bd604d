// Stand-in for the maker's utility library (commutils): its JSON text builder for request parameters.
package com.galrero.commutils.fileutils;

import net.minidev.json.JSONValue;

/**
 * Builds a JSON object's text in insertion order. put(key, value, false) stores value as a JSON
 * string; put(key, value, true) stores value as raw JSON text (an object or array built elsewhere).
 */
public class PbJSONObject {

    private final StringBuilder mBody = new StringBuilder();

    public void put(String key, String value, boolean isRawJson) {
        if (mBody.length() > 0) {
            mBody.append(',');
        }
        mBody.append('"').append(JSONValue.escape(String.valueOf(key))).append("\":");
        if (value == null) {
            mBody.append("null");
        } else if (isRawJson) {
            mBody.append(value);
        } else {
            mBody.append('"').append(JSONValue.escape(value)).append('"');
        }
    }

    public String getString() {
        return "{" + mBody + "}";
    }

    public String toJSONString() {
        return getString();
    }
}

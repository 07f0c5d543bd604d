// Stand-in for the maker's utility library (commutils): its JSON array text builder for request parameters.
package com.galrero.commutils.fileutils;

/**
 * Builds a JSON array's text; add(jsonText) appends one element given as raw JSON text
 * (typically PbJSONObject.getString()).
 */
public class PbJSONArray {

    private final StringBuilder mBody = new StringBuilder();

    public void add(String jsonText) {
        if (mBody.length() > 0) {
            mBody.append(',');
        }
        mBody.append(jsonText == null ? "null" : jsonText);
    }

    public String getString() {
        return "[" + mBody + "]";
    }
}

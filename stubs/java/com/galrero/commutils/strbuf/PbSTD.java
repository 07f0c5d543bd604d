// Stand-in for the maker's utility library (commutils): its C-style number/string helpers.
package com.galrero.commutils.strbuf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Number/string helpers with C-like leniency: parsing reads the longest numeric prefix of the
 * trimmed text (like atoi/atof) and gives 0 for null, empty or non-numeric text.
 */
public class PbSTD {

    private static final Pattern INT_PREFIX = Pattern.compile("^[+-]?\\d+");
    private static final Pattern FLOAT_PREFIX = Pattern.compile("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    /**
     * atoi: "12" -> 12, " -3abc" -> -3, "1.9" -> 1, null/""/"abc" -> 0; clamped to the int range.
     */
    public static int StringToInt(String str) {
        if (str == null) {
            return 0;
        }
        Matcher m = INT_PREFIX.matcher(str.trim());
        if (!m.find()) {
            return 0;
        }
        String digits = m.group();
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            // too many digits for an int
            return digits.startsWith("-") ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        }
    }

    /**
     * atof: "1.5" -> 1.5, "2.0元" -> 2.0, ".5" -> 0.5, null/""/"-"/"abc" -> 0.
     */
    public static float StringToValue(String str) {
        if (str == null) {
            return 0;
        }
        Matcher m = FLOAT_PREFIX.matcher(str.trim());
        if (!m.find()) {
            return 0;
        }
        try {
            return Float.parseFloat(m.group());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String IntToString(int value) {
        return Integer.toString(value);
    }

    /**
     * Drops the trailing zeros of a decimal and then a trailing dot: "1.500" -> "1.5",
     * "2.00" -> "2", "100" -> "100". null gives "".
     */
    public static String subZeroAndDot(String str) {
        if (str == null) {
            return "";
        }
        if (str.indexOf('.') > 0) {
            str = str.replaceAll("0+$", "");
            str = str.replaceAll("[.]$", "");
        }
        return str;
    }

    /** Copies the first count elements of src into dst (fewer when either array is shorter). */
    public static void memcpy(int[] dst, int[] src, int count) {
        if (dst == null || src == null) {
            return;
        }
        System.arraycopy(src, 0, dst, 0, Math.max(0, Math.min(count, Math.min(dst.length, src.length))));
    }
}

/*
 * Stand-in for the maker's utility framework com.melnelor.bdf.util, which can't be had here.
 */
package com.melnelor.bdf.util.format;

public class Parse {

    /**
     * null gives 0; a Number or a numeric string gives its value.
     */
    public static long getLong(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.parseLong(value.toString().trim());
    }

    public static String getString(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }
}

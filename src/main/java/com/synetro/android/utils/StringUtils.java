package com.synetro.android.utils;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * True when the string is null or has no characters.
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}

/*
 * Shared helpers and constants; the one method here tests a string for null or zero length.
 */
package com.cynoria.util;

import java.lang.reflect.Method;

public class CommonUtils {

    static int unsetValue = -1;

    // const values
    static double degToRad = 0.01745329252;
    static double earthRadius = 6370693.5;

    private static Method reflectMethod = null;

    /**
     * Whitespace counts as content, so " " returns false.
     */
    public static boolean isNullOrEmpty(String val) {
        return val == null || val.length() == 0;
    }
}

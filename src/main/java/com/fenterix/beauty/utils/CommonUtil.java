package com.fenterix.beauty.utils;

public class CommonUtil {
    /**
     * "deutsch" gives "Deutsch"; null and "" come back as they are.
     */
    public static String firstCharUpper(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
}

package com.welneria.internal.util;

/**
 * Parses Java version strings.
 */
public final class JavaVersionUtil {
    private JavaVersionUtil() {
    }

    /**
     * The feature release number: 8 for "1.8.0_202", 11 for "11.0.2", 21 for "21-ea". A version
     * that does not start with a number gives 0.
     */
    public static int getMajorVersion(String version) {
        String v = version.trim();
        if (v.startsWith("1.")) {
            v = v.substring(2);
        }
        int end = 0;
        while (end < v.length() && Character.isDigit(v.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(v.substring(0, end));
    }
}

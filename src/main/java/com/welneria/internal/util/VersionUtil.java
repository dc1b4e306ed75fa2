package com.welneria.internal.util;

import com.install4j.runtime.util.VersionCheck;

/**
 * Checks on version ranges entered by the user.
 */
public final class VersionUtil {
    private VersionUtil() {
    }

    /**
     * True unless both versions are given and the minimum is later than the maximum. An empty
     * bound means no limit; equal versions are ordered.
     */
    public static boolean isOrdered(String minVersion, String maxVersion) {
        String min = minVersion.trim();
        String max = maxVersion.trim();
        return min.isEmpty() || max.isEmpty() || VersionCheck.checkCompatible(min, max)
                // a maximum with less detail, like 11 for 11.0.1, admits every version it starts
                || min.startsWith(max) && !Character.isLetterOrDigit(min.charAt(max.length()));
    }
}

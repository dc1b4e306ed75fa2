package com.install4j.runtime.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares version strings such as "1.8.0_202", "11.0.2" or "17-ea".
 */
public final class VersionCheck {
    private VersionCheck() {
    }

    /**
     * True if version is minVersion or later. Versions are compared part by part: digit runs as
     * numbers, a missing number counts as 0, and a letter part (like "ea") sorts before any
     * number, so "11-ea" is older than "11". A null version is treated as empty.
     */
    public static boolean checkCompatible(String minVersion, String version) {
        return compare(version == null ? "" : version, minVersion) >= 0;
    }

    private static int compare(String version1, String version2) {
        List<String> parts1 = split(version1);
        List<String> parts2 = split(version2);
        for (int i = 0; i < Math.max(parts1.size(), parts2.size()); i++) {
            String part1 = i < parts1.size() ? parts1.get(i) : "0";
            String part2 = i < parts2.size() ? parts2.get(i) : "0";
            boolean numeric1 = Character.isDigit(part1.charAt(0));
            boolean numeric2 = Character.isDigit(part2.charAt(0));
            int result;
            if (numeric1 && numeric2) {
                result = compareNumbers(part1, part2);
            } else if (numeric1 != numeric2) {
                result = numeric1 ? 1 : -1;
            } else {
                result = part1.compareToIgnoreCase(part2);
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static int compareNumbers(String number1, String number2) {
        String n1 = stripLeadingZeros(number1);
        String n2 = stripLeadingZeros(number2);
        return n1.length() != n2.length() ? Integer.compare(n1.length(), n2.length()) : n1.compareTo(n2);
    }

    private static String stripLeadingZeros(String number) {
        int i = 0;
        while (i < number.length() - 1 && number.charAt(i) == '0') {
            i++;
        }
        return number.substring(i);
    }

    /**
     * Splits into runs of digits and runs of letters; everything else separates parts.
     */
    private static List<String> split(String version) {
        List<String> parts = new ArrayList<>();
        int i = 0;
        while (i < version.length()) {
            char c = version.charAt(i);
            if (!Character.isLetterOrDigit(c)) {
                i++;
                continue;
            }
            boolean digit = Character.isDigit(c);
            int start = i;
            while (i < version.length() && Character.isLetterOrDigit(version.charAt(i)) && Character.isDigit(version.charAt(i)) == digit) {
                i++;
            }
            parts.add(version.substring(start, i));
        }
        return parts;
    }
}

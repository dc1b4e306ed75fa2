package com.install4j.runtime.util;

/**
 * The scanner for placeholders such as ${compiler:name}.
 */
public final class StringUtil {
    private static final String NESTED_OPENING = "${";

    private StringUtil() {
    }

    /**
     * Gives the value for one placeholder, or null to leave the placeholder as it is.
     */
    public interface VariableCallback {
        /**
         * @param key      the text between prefix and suffix, for example "sys.version"
         * @param template the whole placeholder as written, for example "${compiler:sys.version}"
         * @param prefix   true if the placeholder has no closing suffix, so only its prefix and the
         *                 rest of the string were found; callers usually replace such text only
         *                 when the key is known
         */
        String getValue(String key, String template, boolean prefix);
    }

    /**
     * Replaces every placeholder that starts with prefix and ends with suffix by the callback's
     * value. The scan goes from left to right; replaced values are not scanned again. Placeholders
     * nest: inside a key, each "${" opens a level that the next suffix closes, so in
     * ${compiler:file(${compiler:dir}/a.txt)} the key is "file(${compiler:dir}/a.txt)". A placeholder
     * whose suffix is missing takes the rest of the string as key and is passed with prefix set.
     */
    public static String replaceVariable(String string, String prefix, String suffix, VariableCallback callback) {
        int start = string.indexOf(prefix);
        if (start < 0) {
            return string;
        }
        StringBuilder result = new StringBuilder(string.length());
        int copied = 0;
        while (start >= 0) {
            int keyStart = start + prefix.length();
            int end = findSuffix(string, keyStart, suffix);
            String key;
            String template;
            int next;
            if (end < 0) {
                key = string.substring(keyStart);
                template = string.substring(start);
                next = string.length();
            } else {
                key = string.substring(keyStart, end);
                template = string.substring(start, end + suffix.length());
                next = end + suffix.length();
            }
            String value = callback.getValue(key, template, end < 0);
            result.append(string, copied, start).append(value != null ? value : template);
            copied = next;
            start = next < string.length() ? string.indexOf(prefix, next) : -1;
        }
        result.append(string, copied, string.length());
        return result.toString();
    }

    /**
     * The index of the suffix that closes the placeholder whose key starts at from, or -1.
     */
    private static int findSuffix(String string, int from, String suffix) {
        int depth = 0;
        int i = from;
        while (i < string.length()) {
            if (string.startsWith(NESTED_OPENING, i)) {
                depth++;
                i += NESTED_OPENING.length();
            } else if (string.startsWith(suffix, i)) {
                if (depth == 0) {
                    return i;
                }
                depth--;
                i += suffix.length();
            } else {
                i++;
            }
        }
        return -1;
    }
}

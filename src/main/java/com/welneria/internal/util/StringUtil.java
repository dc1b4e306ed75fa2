package com.welneria.internal.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * String helpers for labels and display text.
 */
public final class StringUtil {
    /**
     * Words that stay lower case inside a title.
     */
    private static final Set<String> MINOR_WORDS = new HashSet<>(Arrays.asList(
            "a", "an", "and", "as", "at", "but", "by", "for", "from", "in", "of", "on", "or", "the", "to", "with"));

    private StringUtil() {
    }

    /**
     * Title case: every word starts with an upper case letter except minor words such as "to" or
     * "for" after the first word. Other letters are kept, so "JAR files to be scanned" becomes
     * "JAR Files to Be Scanned".
     */
    public static String toTitle(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        boolean firstWord = true;
        int i = 0;
        while (i < text.length()) {
            if (Character.isWhitespace(text.charAt(i))) {
                sb.append(text.charAt(i++));
                continue;
            }
            int end = i;
            while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
                end++;
            }
            String word = text.substring(i, end);
            sb.append(!firstWord && MINOR_WORDS.contains(word) ? word : capitalize(word));
            firstWord = false;
            i = end;
        }
        return sb.toString();
    }

    /**
     * The text with its first character in upper case; the rest is unchanged.
     */
    public static String capitalize(String text) {
        if (text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * A configured value as shown in a summary: "(none)" when it is null or blank, otherwise the
     * value itself.
     */
    public static String toDisplayString(String value) {
        return value == null || value.trim().isEmpty() ? "(none)" : value;
    }

    public static int countChar(char c, String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    public static String repeat(String text, int count) {
        return text.repeat(count);
    }
}

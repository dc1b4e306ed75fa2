package com.install4j.jrebundle.text;

/**
 * Formats build log lines as plain text: errors get an "[ERROR]" prefix on every line, links show
 * their URL.
 */
public class MessageFormatter {
    private static final String ERROR_PREFIX = "[ERROR] ";

    public static String formatError(String message) {
        if (message == null || message.trim().isEmpty()) {
            return "";
        }
        return ERROR_PREFIX + message.trim().replace("\n", "\n" + ERROR_PREFIX);
    }

    public static String formatLink(String url, String text) {
        return text.equals(url) ? url : text + " (" + url + ")";
    }
}

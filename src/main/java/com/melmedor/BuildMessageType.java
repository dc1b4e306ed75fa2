package com.melmedor;

/**
 * The kinds of build log lines. Warnings and errors carry a marker that log filters look for.
 */
public enum BuildMessageType {
    MESSAGE(""),
    WARNING("[WARNING] "),
    ERROR("[ERROR] ");

    private final String marker;

    BuildMessageType(String marker) {
        this.marker = marker;
    }

    /**
     * The message with this kind's marker in front, unless it already starts with it.
     */
    public String format(String message) {
        return message.startsWith(marker) ? message : marker + message;
    }

    public static String toWarning(String message) {
        return WARNING.format(message);
    }
}

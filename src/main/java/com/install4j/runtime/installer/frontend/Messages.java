package com.install4j.runtime.installer.frontend;

import java.text.MessageFormat;

/**
 * Formats localized messages.
 */
public final class Messages {
    private Messages() {
    }

    /**
     * Replaces the placeholders {0}, {1} ... of pattern with the arguments, as MessageFormat does.
     */
    public static String format(String pattern, String... arguments) {
        return MessageFormat.format(pattern, (Object[]) arguments);
    }
}

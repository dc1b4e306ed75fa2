package com.install4j.build.common;

import com.install4j.jdkdownload.launcher.Messages;

/**
 * Marks build log lines as warnings or errors, so the build output shows them highlighted.
 */
public final class LogMessage {
    private LogMessage() {
    }

    public static String warning(String text) {
        return Messages.warning(text);
    }

    public static String error(String text) {
        return Messages.error(text);
    }
}

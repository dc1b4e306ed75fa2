package com.install4j.jdkdownload.launcher;

import com.melmedor.BuildMessageType;

/**
 * Formats parts of build log lines. The log is plain text, so emphasis leaves the text as it is;
 * warnings and errors keep or get their markers, which log filters look for.
 */
public final class Messages {
    private Messages() {
    }

    /**
     * A name the reader should notice, such as a media file's name.
     */
    public static String emphasize(String text) {
        return text;
    }

    /**
     * A value such as a file name or size.
     */
    public static String highlight(String text) {
        return text;
    }

    public static String path(String path) {
        return path;
    }

    /**
     * The text followed by the address in angle brackets, or the text alone when both are equal.
     */
    public static String hyperlink(String url, String text) {
        return text.equals(url) ? url : text + " <" + url + ">";
    }

    /**
     * Callers include the "[WARNING]" marker where a line starts with one; continuation parts
     * stay unmarked.
     */
    public static String warning(String text) {
        return text;
    }

    public static String error(String text) {
        return BuildMessageType.ERROR.format(text);
    }
}

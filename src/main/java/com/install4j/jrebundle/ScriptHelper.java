package com.install4j.jrebundle;

import org.jetbrains.annotations.Nullable;

/**
 * Prepares the user's shell script snippets for inclusion in generated scripts.
 */
public final class ScriptHelper {
    private ScriptHelper() {
    }

    /**
     * Unix line endings, no trailing blank lines and a final line break; "" for a null or blank
     * script.
     */
    public static String prepareScript(@Nullable String script) {
        if (script == null || script.trim().isEmpty()) {
            return "";
        }
        String text = script.replace("\r\n", "\n").replace('\r', '\n');
        while (text.endsWith("\n") || text.endsWith(" ") || text.endsWith("\t")) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "\n";
    }
}

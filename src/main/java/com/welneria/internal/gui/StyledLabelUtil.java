package com.welneria.internal.gui;

/**
 * Helpers for the markup of JIDE's StyledLabelBuilder ("{text:style}").
 */
public final class StyledLabelUtil {
    private StyledLabelUtil() {
    }

    /**
     * Puts a backslash before the markup characters \ { } and :, so that a name or path shows as
     * typed, for example "C:\tmp" becomes "C\:\\tmp". JIDE cannot show braces inside a styled
     * "{...}" part, but colons and backslashes work there.
     */
    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '{' || c == '}' || c == ':') {
                builder.append('\\');
            }
            builder.append(c);
        }
        return builder.toString();
    }
}

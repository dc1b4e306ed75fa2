package com.welneria.internal.util;

/**
 * Escapes text for a value that is read back as a single line with C-style escapes.
 */
public final class TextEscaper {
    private TextEscaper() {
    }

    /**
     * Backslash, double quote, newline, carriage return and tab become the two-character
     * sequences \\, \", \n, \r and \t; all other characters stay as they are.
     */
    public static String escape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}

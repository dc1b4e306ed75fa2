package com.welneria.internal.text;

/**
 * Text for HTML views such as the summary tables.
 */
public final class TextUtil {
    private TextUtil() {
    }

    /**
     * Escapes &amp;, &lt; and &gt; so the value is shown as written; null gives an empty string.
     */
    public static String escape(String value) {
        return value == null ? "" : XmlUtil.escape(value, false, false);
    }
}

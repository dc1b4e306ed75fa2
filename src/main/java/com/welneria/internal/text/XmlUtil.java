package com.welneria.internal.text;

/**
 * Escaping of text for XML and HTML documents.
 */
public final class XmlUtil {
    private XmlUtil() {
    }

    /**
     * Replaces &amp;, &lt; and &gt; by entities, and also the quote characters as needed inside
     * attribute values.
     *
     * @param escapeApostrophes also replace ' by &amp;apos; (for attributes in single quotes)
     * @param escapeQuotes      also replace " by &amp;quot; (for attributes in double quotes)
     */
    public static String escape(String text, boolean escapeApostrophes, boolean escapeQuotes) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append(escapeApostrophes ? "&apos;" : "'"); break;
                case '"': sb.append(escapeQuotes ? "&quot;" : "\""); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}

package com.install4j.unixinstall;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * Writes text for the argument of a double-quoted {@code /bin/echo -e "..."} command, so that the
 * echo prints it unchanged. Backslashes, double quotes and backquotes are escaped and line breaks
 * become "\n"; "$" stays, so shell variables such as $I4J_INSTALL_LOCATION are expanded.
 */
public class EscapingPrintWriter extends PrintWriter {
    public EscapingPrintWriter(Writer out) {
        super(out);
    }

    @Override
    public void write(int c) {
        write(String.valueOf((char) c), 0, 1);
    }

    @Override
    public void write(char[] buf, int off, int len) {
        write(new String(buf, off, len), 0, len);
    }

    /**
     * All writing ends here; the superclass writes the escaped text to the underlying writer.
     */
    @Override
    public void write(String s, int off, int len) {
        String escaped = escape(s.substring(off, off + len));
        super.write(escaped, 0, escaped.length());
    }

    @Override
    public void println() {
        write('\n');
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '\\':
                    // the shell makes two of the four, echo -e one of the two
                    sb.append("\\\\\\\\");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '`':
                    sb.append("\\`");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }
}

package com.install4j.gui;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the summary tables of the project's settings: HTML tables with one row per setting, the
 * name in the first column and the value in the second.
 */
public final class SummaryUtil {
    private SummaryUtil() {
    }

    public static String formatBoolean(boolean value) {
        return value ? "Yes" : "No";
    }

    public static void printTable(PrintWriter out, String[][] rows) {
        printTable(out, Arrays.asList(rows));
    }

    public static void printTable(PrintWriter out, List<String[]> rows) {
        out.println("<table>");
        for (String[] row : rows) {
            out.print("<tr>");
            for (String cell : row) {
                out.print("<td>" + escape(cell) + "</td>");
            }
            out.println("</tr>");
        }
        out.println("</table>");
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

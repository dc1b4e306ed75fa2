package com.install4j.runtime.installer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for installer variables.
 */
public final class InstallerVariables {
    /**
     * sys.date: YYYYMMDD. SimpleDateFormat is not thread-safe; format only from one thread.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    /**
     * sys.time: HHMMSS in 24-hour format.
     */
    public static final DateFormat TIME_FORMAT = new SimpleDateFormat("HHmmss");

    private InstallerVariables() {
    }

    /**
     * Splits the arguments of a message reference such as "a, \"b,c\"" at the commas that are
     * not inside double quotes. Arguments are trimmed and lose their enclosing quotes.
     */
    public static String[] getArguments(String argString) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < argString.length(); i++) {
            char ch = argString.charAt(i);
            if (ch == '"') {
                quoted = !quoted;
                current.append(ch);
            } else if (ch == ',' && !quoted) {
                arguments.add(unquote(current.toString().trim()));
                current.setLength(0);
            } else {
                current.append(ch);
            }
        }
        arguments.add(unquote(current.toString().trim()));
        return arguments.toArray(new String[0]);
    }

    private static String unquote(String argument) {
        if (argument.length() >= 2 && argument.startsWith("\"") && argument.endsWith("\"")) {
            return argument.substring(1, argument.length() - 1);
        }
        return argument;
    }
}

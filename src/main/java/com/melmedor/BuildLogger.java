package com.melmedor;

/**
 * Where build steps write their log lines.
 */
public interface BuildLogger {
    /**
     * A verbose line is shown only when the build log is verbose.
     */
    void log(String message, boolean verbose);
}

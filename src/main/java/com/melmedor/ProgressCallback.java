package com.melmedor;

import com.install4j.archive.ArchiveWriter;

import org.jetbrains.annotations.Nullable;

/**
 * Receives the log lines, status and progress of a build. Implementations supply the six
 * primitives; the other methods are the vocabularies of the build code, expressed through them.
 */
public interface ProgressCallback extends ArchiveWriter.Log, BuildLogger {
    /**
     * Writes one log line; err marks error output.
     */
    void logMessage(String message, boolean err);

    /**
     * Sets the overall progress from 0 to 1; a non-null message also becomes the status.
     */
    @Override
    void setProgress(@Nullable String message, float progress);

    void setStatus(String message);

    void setDetail(String message);

    /**
     * The build has ended; the sink may release its resources.
     */
    void finish();

    void setStep(int step);

    /**
     * Whether lines logged as verbose are shown.
     */
    default boolean isVerbose() {
        return false;
    }

    /**
     * Writes a log line; a verbose line is shown only when the sink is verbose.
     */
    default void log(String message, boolean verbose) {
        if (!verbose || isVerbose()) {
            logMessage(message, false);
        }
    }

    @Override
    default void verbose(String message) {
        log(message, true);
    }

    /**
     * Sets the status (unless null) and the progress.
     */
    default void update(@Nullable String status, float progress) {
        setProgress(status, progress);
    }

    /**
     * Prefixes the following lines with indent until endStep. Sinks without indentation write
     * lines as they are.
     */
    default void indent(String indent) {
    }

    /**
     * Ends the innermost indent.
     */
    default void endStep() {
    }

    default void showMessage(String message, boolean err) {
        logMessage(message, err);
    }

    default void print(String message, boolean err) {
        logMessage(message, err);
    }

    /**
     * Progress in percent.
     */
    default void setProgress(int percent) {
        setProgress(null, percent / 100f);
    }
}

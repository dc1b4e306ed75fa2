package com.melmedor;

/**
 * The build log as the media archive code addresses it.
 */
public interface ArchiveListener extends ProgressCallback {
    default void info(String message) {
        log(message, false);
    }

    default void unindent() {
        endStep();
    }

    /**
     * Logs a warning; key names the kind of warning, so repeated warnings of one kind can be told
     * apart.
     */
    default void warning(String message, String key) {
        log(BuildMessageType.toWarning(message), false);
    }
}

package com.melmedor;

import org.jetbrains.annotations.Nullable;

/**
 * The build log as the media archive code addresses it.
 */
public interface ArchiveListener extends ProgressCallback {
    /**
     * The callback itself if it is an ArchiveListener, otherwise a listener that passes
     * everything on to it.
     */
    static ArchiveListener of(ProgressCallback callback) {
        if (callback instanceof ArchiveListener) {
            return (ArchiveListener) callback;
        }
        return new ArchiveListener() {
            @Override
            public void logMessage(String message, boolean err) {
                callback.logMessage(message, err);
            }

            @Override
            public void setProgress(@Nullable String message, float progress) {
                callback.setProgress(message, progress);
            }

            @Override
            public void setStatus(String message) {
                callback.setStatus(message);
            }

            @Override
            public void setDetail(String message) {
                callback.setDetail(message);
            }

            @Override
            public void finish() {
                callback.finish();
            }

            @Override
            public void setStep(int step) {
                callback.setStep(step);
            }

            @Override
            public boolean isVerbose() {
                return callback.isVerbose();
            }

            @Override
            public void indent(String indent) {
                callback.indent(indent);
            }

            @Override
            public void endStep() {
                callback.endStep();
            }
        };
    }

    default void info(String message) {
        log(message, false);
    }

    /**
     * The same as log.
     */
    default void info(String message, boolean verbose) {
        log(message, verbose);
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

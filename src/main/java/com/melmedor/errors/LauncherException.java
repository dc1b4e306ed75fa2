package com.melmedor.errors;

/**
 * A build or a launcher could not be made; the message says why. A cancelled exception reports
 * that the user stopped the work, which is no error to show.
 */
public class LauncherException extends Exception {
    private final boolean cancelled;

    public LauncherException(String message) {
        super(message);
        cancelled = false;
    }

    public LauncherException(String message, Throwable cause) {
        super(message, cause);
        cancelled = false;
    }

    /**
     * Takes the message of the cause, or its class name when it has none.
     */
    public LauncherException(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
        cancelled = false;
    }

    /**
     * With true, the work was cancelled by the user.
     */
    public LauncherException(boolean cancelled) {
        super(cancelled ? "Cancelled" : "Failed");
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isCanceled() {
        return cancelled;
    }
}

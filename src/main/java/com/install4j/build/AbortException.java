package com.install4j.build;

/**
 * The user stopped the build when asked for input, e.g. by cancelling a password dialog.
 */
public class AbortException extends RuntimeException {
    public AbortException() {
        super("The build has been aborted.");
    }
}

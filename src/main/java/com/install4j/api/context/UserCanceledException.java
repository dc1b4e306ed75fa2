package com.install4j.api.context;

/**
 * Thrown when the user cancels an operation, for example a download or a prompt.
 */
public class UserCanceledException extends Exception {
    public UserCanceledException() {
        super("Canceled by user");
    }
}

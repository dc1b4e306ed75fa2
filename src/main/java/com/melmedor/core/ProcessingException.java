package com.melmedor.core;

/**
 * Processing a project's settings failed; the message says why.
 */
public class ProcessingException extends Exception {
    public ProcessingException(String message) {
        super(message);
    }

    public ProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.melmedor.config;

/**
 * A variable in a project value could not be replaced; the message names the value and the
 * variable.
 */
public class ResolveException extends RuntimeException {
    public ResolveException(String message) {
        super(message);
    }
}

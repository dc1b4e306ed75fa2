package com.melmedor.errors;

/**
 * A JDK, JDK provider or release could not be found or obtained.
 */
public class JdkLookupException extends Exception {
    public JdkLookupException(String message) {
        super(message);
    }
}

package com.install4j.signing;

/**
 * A key store could not be opened or read, for reasons other than a wrong password.
 */
public class KeystoreException extends Exception {
    public KeystoreException(String message) {
        super(message);
    }

    public KeystoreException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.install4j.codesign;

/**
 * A signature could not be made: a wrong key store password, a key that cannot sign, or a failed
 * notarization. The message is meant for the user.
 */
public class SigningException extends Exception {
    public SigningException(String message) {
        super(message);
    }

    public SigningException(String message, Throwable cause) {
        super(message, cause);
    }

    public SigningException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}

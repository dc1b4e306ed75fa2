package com.install4j.codesign;

/**
 * The notary service refused an upload with an error that goes away when the upload is repeated.
 */
public class RetryNotarizationException extends Exception {
    public RetryNotarizationException(String message) {
        super(message);
    }
}

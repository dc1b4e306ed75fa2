package com.melmedor.errors;

/**
 * Compiling an executable or building media failed; the message says why.
 */
public class CompileException extends LauncherException {
    public CompileException(String message) {
        super(message);
    }

    public CompileException(String message, Throwable cause) {
        super(message, cause);
    }
}

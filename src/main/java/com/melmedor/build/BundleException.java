package com.melmedor.build;

import com.melmedor.errors.LauncherException;

/**
 * A JRE bundle for a media file could not be generated; the message says why.
 */
public class BundleException extends LauncherException {
    public BundleException(String message) {
        super(message);
    }

    public BundleException(String message, Throwable cause) {
        super(message, cause);
    }

    public BundleException(Throwable cause) {
        super(cause);
    }
}

package com.install4j.jdkdownload;

/**
 * Media file tasks that are signed when they are written.
 */
public final class SignedArchive {
    private SignedArchive() {
    }

    /**
     * A task whose media file is notarized after it has been written; notarized files are
     * compressed first because notarization takes longest.
     */
    public interface Notarized {
        boolean isNotarized();
    }
}

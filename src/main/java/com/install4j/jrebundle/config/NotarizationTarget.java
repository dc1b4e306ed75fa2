package com.install4j.jrebundle.config;

/**
 * A media file that is uploaded for notarization.
 */
public interface NotarizationTarget {
    /**
     * The primary bundle id the notary service files the upload under.
     */
    String getBundleId();
}

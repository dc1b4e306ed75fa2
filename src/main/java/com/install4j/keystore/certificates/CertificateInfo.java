/*
 * Pairs a key store alias with its X.509 certificate as an immutable holder, and displays an entry
 * by its certificate's subject.
 */
package com.install4j.keystore.certificates;

import java.security.cert.X509Certificate;

/**
 * A key entry of a key store: its alias and its certificate.
 */
public class CertificateInfo {
    private final String alias;
    private final X509Certificate certificate;

    public CertificateInfo(String alias, X509Certificate certificate) {
        this.alias = alias;
        this.certificate = certificate;
    }

    public String getAlias() {
        return alias;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    @Override
    public String toString() {
        // Uses the RFC 2253 form of the subject name, not the alias, so entries whose certificates
        // share a subject look the same.
        return certificate.getSubjectX500Principal().getName();
    }
}

/*
 * Wraps certificate infos so they can be listed for selection: fromCertificates maps a list one to
 * one in the same order, and toString builds the text of each entry from its X.509 certificate.
 */
package com.install4j.gui.views.settings.dialogs;

import com.install4j.keystore.certificates.CertificateInfo;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A certificate offered for selection, shown with its subject, issuer, serial number and the end
 * of its validity.
 */
public class CertificateSelection {
    private final CertificateInfo info;

    public CertificateSelection(CertificateInfo info) {
        this.info = info;
    }

    public static List<CertificateSelection> fromCertificates(List<CertificateInfo> certificates) {
        List<CertificateSelection> selections = new ArrayList<>();
        for (CertificateInfo certificate : certificates) {
            selections.add(new CertificateSelection(certificate));
        }
        return selections;
    }

    public X509Certificate getCertificate() {
        return info.getCertificate();
    }

    @Override
    public String toString() {
        X509Certificate certificate = info.getCertificate();
        // The serial number is printed in hexadecimal, e.g. 255 becomes ff, and the end date uses
        // the default locale's date format.
        return certificate.getSubjectX500Principal().getName()
                + "  [issuer: " + certificate.getIssuerX500Principal().getName()
                + ", serial: " + certificate.getSerialNumber().toString(16)
                + ", valid until " + DateFormat.getDateInstance().format(certificate.getNotAfter()) + "]";
    }
}

/*
 * Holds the subject, issuer and serial number that pick one certificate, filled by hand through
 * the setters or from an X509Certificate by setFrom. Each setter fires a property change before
 * storing its value, so setFrom and clear can each emit up to three events. The three values are
 * written as attributes of a child element named by the key given to the constructor, and readXml
 * looks for the child with that same name. One parent element can therefore hold several
 * identifiers under different keys.
 */
package com.install4j.config.options;

import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

import java.security.cert.X509Certificate;

/**
 * Identifies a certificate in a keystore by subject, issuer and serial number, stored as one
 * element named by its key.
 */
public class CertificateIdentifier extends ConfigBean {
    private static final String SUBJECT = "subject";
    private static final String ISSUER = "issuer";
    private static final String SERIAL_NUMBER = "serialNumber";

    /**
     * Names the child element for both writeXml and readXml. Identifiers under one parent need
     * different keys, because getChild returns only the first child with a given name.
     */
    private final String key;
    private String subject = "";
    private String issuer = "";
    private String serialNumber = "";

    public CertificateIdentifier(String key, ConfigRoot projectContext) {
        super(projectContext);
        this.key = key;
    }

    public String getSubject(boolean resolve) {
        return resolveText(subject, resolve);
    }

    public void setSubject(String subject) {
        fireStringPropertyChange(SUBJECT, this.subject, subject);
        this.subject = subject;
    }

    public String getIssuer(boolean resolve) {
        return resolveText(issuer, resolve);
    }

    public void setIssuer(String issuer) {
        fireStringPropertyChange(ISSUER, this.issuer, issuer);
        this.issuer = issuer;
    }

    /**
     * The serial number in hexadecimal; empty if it is not used for the lookup.
     */
    public String getSerialNumber(boolean resolve) {
        return resolveText(serialNumber, resolve);
    }

    public void setSerialNumber(String serialNumber) {
        fireStringPropertyChange(SERIAL_NUMBER, this.serialNumber, serialNumber);
        this.serialNumber = serialNumber;
    }

    /**
     * Identifies the given certificate from now on.
     */
    public void setFrom(X509Certificate certificate) {
        // X500Principal.getName returns the distinguished name in RFC 2253 form, so stored
        // subjects and issuers use that format.
        setSubject(certificate.getSubjectX500Principal().getName());
        setIssuer(certificate.getIssuerX500Principal().getName());
        // BigInteger.toString(16) gives lowercase hex without leading zeros or separators; serial
        // 255 becomes "ff".
        setSerialNumber(certificate.getSerialNumber().toString(16));
    }

    public boolean isEmpty() {
        // Only the raw, unresolved subject counts: a subject of only whitespace makes the
        // identifier empty even when an issuer or serial number is set.
        return subject.trim().isEmpty();
    }

    public void clear() {
        setSubject("");
        setIssuer("");
        setSerialNumber("");
    }

    @Override
    public void writeXml(Element element) {
        Element identifierElement = new Element(key);
        writeAttribute(identifierElement, SUBJECT, subject, "");
        writeAttribute(identifierElement, ISSUER, issuer, "");
        writeAttribute(identifierElement, SERIAL_NUMBER, serialNumber, "");
        addChildIfNotEmpty(identifierElement, element);
    }

    @Override
    public void readXml(Element element) {
        Element identifierElement = element.getChild(key);
        // Without the keyed child, the current values are kept, not reset.
        if (identifierElement != null) {
            subject = readString(identifierElement, SUBJECT, subject);
            issuer = readString(identifierElement, ISSUER, issuer);
            serialNumber = readString(identifierElement, SERIAL_NUMBER, serialNumber);
        }
    }

    /**
     * The subject, or "(none)" when no certificate is set.
     */
    @Override
    public String toString() {
        return isEmpty() ? "(none)" : subject;
    }
}

package com.install4j.signing.mac;

import com.install4j.codesign.CertificateSource;
import com.install4j.signing.KeystoreException;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;

/**
 * The PKCS #12 file with the macOS signing key. macOS needs the whole chain in the signature, so
 * unless all certificates are accepted, the chain has to reach a root from the key store or the
 * certificate directories.
 */
public class MacKeystore extends CertificateSource {
    private final boolean acceptAllCerts;

    public MacKeystore(File file, boolean acceptAllCerts) throws IOException {
        super(file);
        this.acceptAllCerts = acceptAllCerts;
    }

    @Override
    protected void checkChain(X509Certificate[] chain) throws KeystoreException {
        X509Certificate last = chain[chain.length - 1];
        if (!acceptAllCerts && !isSelfIssued(last)) {
            throw new KeystoreException("The issuer " + last.getIssuerX500Principal().getName() + " of the certificate "
                    + last.getSubjectX500Principal().getName() + " in " + getDescription()
                    + " was found neither in the key store nor in the certificate directories");
        }
    }
}

package com.install4j.codesign;

import com.install4j.signing.KeystoreException;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;

import org.jetbrains.annotations.Nullable;

/**
 * A PKCS #12 key store file. It remembers the file's content when created, so a cached instance
 * is only reused while the file is unchanged.
 */
public class CertificateSource extends ChecksumTarget {
    public CertificateSource(File file) throws IOException {
        super(file);
    }

    /**
     * The password used when the key is needed without an explicit unlock, e.g. from the command
     * line.
     */
    public void setKeystorePassword(String password) {
        this.password = password;
    }

    /**
     * Same file and same content as when this key store was created.
     */
    public boolean matches(File file) throws IOException {
        return this.file.getAbsoluteFile().equals(file.getAbsoluteFile()) && verify(file);
    }

    @Override
    protected KeyStore openKeyStore(@Nullable String password) throws SigningException, KeystoreException {
        return loadKeyStore("PKCS12", file, password);
    }
}

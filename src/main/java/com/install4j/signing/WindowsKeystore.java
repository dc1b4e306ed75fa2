/*
 * Signs with a key from the current Windows user's certificate store, picked by its SHA-1
 * thumbprint. The constructor normalizes the thumbprint once. openKeyStore looks up SunMSCAPI and
 * stores it in provider, which getProvider returns, so openKeyStore comes first. selectAlias then
 * hashes each key entry's certificate and compares the hex with the thumbprint. No password is
 * asked for.
 */
package com.install4j.signing;

import com.install4j.codesign.SignatureProvider;
import com.install4j.codesign.SigningException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HexFormat;

import org.jetbrains.annotations.Nullable;

/**
 * A certificate in the personal store of the current Windows user, found by its SHA-1 thumbprint
 * and used through the JDK's SunMSCAPI provider. Only Windows has it.
 */
public class WindowsKeystore extends SignatureProvider {
    /**
     * Uppercase hex without separators, as normalize leaves it, so it compares directly with the
     * formatted digest in selectAlias.
     */
    private final String thumbprint;

    public WindowsKeystore(String thumbprint, String password) {
        this.thumbprint = normalize(thumbprint);
        this.password = password;
    }

    public boolean matches(String thumbprint, String password) {
        // Both thumbprints are normalized, so "ab:cd 12" matches "ABCD12"; the password is
        // compared exactly.
        return this.thumbprint.equals(normalize(thumbprint)) && this.password.equals(password);
    }

    @Override
    public String getDescription() {
        return "the Windows certificate store" + (thumbprint.isEmpty() ? "" : " (certificate " + thumbprint + ")");
    }

    @Override
    public Provider getProvider() {
        return provider;
    }

    @Override
    protected boolean requiresPassword() {
        return false;
    }

    @Override
    protected KeyStore openKeyStore(@Nullable String password) throws SigningException, KeystoreException {
        // Null when the JDK has no SunMSCAPI provider registered, which is how a host other than
        // Windows is detected.
        provider = Security.getProvider("SunMSCAPI");
        if (provider == null) {
            throw new KeystoreException("The Windows certificate store is only available on Windows");
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("Windows-MY", provider);
            // With a null stream and password the entries are read from the system store rather
            // than from a file.
            keyStore.load(null, null);
            return keyStore;
        } catch (IOException | GeneralSecurityException e) {
            throw new KeystoreException("Could not open " + getDescription() + ": " + e.getMessage(), e);
        }
    }

    @Override
    protected String selectAlias(KeyStore keyStore) throws GeneralSecurityException, KeystoreException {
        // The first key entry whose certificate matches wins; an entry without a private key is
        // skipped even when its thumbprint matches.
        for (String alias : Collections.list(keyStore.aliases())) {
            Certificate certificate = keyStore.getCertificate(alias);
            if (keyStore.isKeyEntry(alias) && certificate != null
                    && HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())).equals(thumbprint)) {
                return alias;
            }
        }
        throw new KeystoreException("No certificate with a private key and the thumbprint " + thumbprint + " in " + getDescription());
    }

    private static String normalize(String thumbprint) {
        // Drops every whitespace character and colon, e.g. "a1:b2 c3" becomes "A1B2C3".
        return thumbprint.replaceAll("[\\s:]", "").toUpperCase();
    }
}

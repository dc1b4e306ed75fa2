/*
 * Wraps one slot of a PKCS #11 library as a signing key store. The first openKeyStore call
 * configures the SunPKCS11 provider with the library path and slot index, and later opens reuse
 * it. A rejected PIN surfaces as a SigningException, and every other failure to open surfaces as a
 * KeystoreException. selectAlias then either defers to the inherited choice or insists on the
 * configured alias.
 */
package com.install4j.signing;

import com.install4j.codesign.SignatureProvider;
import com.install4j.codesign.SigningException;
import com.install4j.config.ProjectConfig;
import com.install4j.jdkdownload.MediaFileBuilder;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;

import javax.security.auth.login.FailedLoginException;

import org.jetbrains.annotations.Nullable;

/**
 * A hardware token or HSM reached through a PKCS #11 library with the JDK's SunPKCS11 provider.
 * The slot is the index in the library's list of slots with a token; the password is the token
 * PIN.
 */
public class Pkcs11Keystore extends SignatureProvider {
    private final File library;
    private final int slot;
    private final String alias;

    /**
     * The build is null when the settings screen lists certificates; opening the token does not
     * need it.
     */
    public Pkcs11Keystore(@Nullable MediaFileBuilder builder, File library, int slot, String password, String alias) {
        this.library = library;
        this.slot = slot;
        this.password = password;
        this.alias = alias;
    }

    /**
     * Tells whether this instance already describes the given settings. Library paths are compared
     * after making them absolute, and an empty password matches whatever PIN is stored, so a
     * lookup without a PIN still finds this instance.
     */
    public boolean matches(@Nullable MediaFileBuilder builder, File library, int slot, String password, String alias) {
        return this.library.getAbsoluteFile().equals(library.getAbsoluteFile()) && this.slot == slot
                && this.alias.equals(alias) && (password.isEmpty() || password.equals(this.password));
    }

    @Override
    public String getDescription() {
        return "the PKCS #11 token in slot " + slot + " of " + library;
    }

    @Override
    public Provider getProvider() {
        return provider;
    }

    @Override
    protected KeyStore openKeyStore(@Nullable String password) throws SigningException, KeystoreException {
        try {
            // The provider is configured only on the first open, and later opens reuse the stored
            // provider.
            if (provider == null) {
                Provider base = Security.getProvider("SunPKCS11");
                if (base == null) {
                    throw new KeystoreException("This Java runtime has no PKCS #11 support");
                }
                // a configuration starting with "--" is given inline instead of as a file name
                provider = base.configure("--name=" + ProjectConfig.PRODUCT_NAME + "\nlibrary=" + library.getAbsolutePath() + "\nslotListIndex=" + slot + "\n");
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
            // The token is opened without a stream, only with the PIN, and a null password passes
            // no PIN.
            keyStore.load(null, password == null ? null : password.toCharArray());
            return keyStore;
        } catch (IOException e) {
            // A rejected PIN is recognised by a FailedLoginException anywhere in the cause chain,
            // not only as the direct cause. It becomes a SigningException so that callers can tell
            // it apart from other open failures.
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                if (cause instanceof FailedLoginException) {
                    throw new SigningException("The PIN for " + getDescription() + " is incorrect.", e);
                }
            }
            throw new KeystoreException("Could not open " + getDescription() + ": " + e.getMessage(), e);
        } catch (GeneralSecurityException | ProviderException e) {
            throw new KeystoreException("Could not open " + getDescription() + ": " + e.getMessage(), e);
        }
    }

    @Override
    protected String selectAlias(KeyStore keyStore) throws GeneralSecurityException, KeystoreException {
        // An empty alias leaves the choice to the inherited selection. A given alias must name a
        // private key entry, so an alias that holds only a certificate fails too.
        if (alias.isEmpty()) {
            return super.selectAlias(keyStore);
        }
        if (!keyStore.isKeyEntry(alias)) {
            throw new KeystoreException("No private key with the alias " + alias + " in " + getDescription());
        }
        return alias;
    }
}

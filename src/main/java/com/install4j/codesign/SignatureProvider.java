package com.install4j.codesign;

import com.install4j.keystore.certificates.CertificateInfo;
import com.install4j.signing.KeystoreException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;

import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jetbrains.annotations.Nullable;

/**
 * A key store that holds the code signing key: a PKCS #12 file, a PKCS #11 token or the Windows
 * certificate store. It is opened with a password, then gives the private key, its certificate
 * chain (completed from certificate directories) and a content signer.
 */
public abstract class SignatureProvider {
    private static final long EXPIRATION_WARNING_DAYS = 30;

    /**
     * The JCA provider that holds the key, or null for keys the default providers can use.
     */
    protected Provider provider;
    /**
     * The password tried before asking the user; null when there is none.
     */
    protected String password;

    private KeyStore keyStore;
    private String alias;
    private PrivateKey privateKey;
    private List<File> certificateDirs = Collections.emptyList();
    private X509Certificate[] chain;

    public abstract String getDescription();

    public abstract Provider getProvider();

    /**
     * Loads the key store. A wrong password throws SigningException with a message for the user;
     * any other failure throws KeystoreException.
     */
    protected abstract KeyStore openKeyStore(@Nullable String password) throws SigningException, KeystoreException;

    /**
     * False for stores that open without a password, so they are not tried with an empty one.
     */
    protected boolean requiresPassword() {
        return true;
    }

    /**
     * The key entry to sign with; the first key entry by default.
     */
    protected String selectAlias(KeyStore keyStore) throws GeneralSecurityException, KeystoreException {
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                return alias;
            }
        }
        throw new KeystoreException("No private key found in " + getDescription());
    }

    /**
     * The key store is not unlocked yet and the stored password, if any, does not open it. A
     * missing or empty password is not tried, because failed logins count against a token.
     */
    public boolean needsPassword() throws KeystoreException {
        if (privateKey != null) {
            return false;
        }
        if (requiresPassword() && (password == null || password.isEmpty())) {
            return true;
        }
        try {
            unlock(password);
            return false;
        } catch (SigningException e) {
            return true;
        }
    }

    public void unlock(@Nullable String password) throws SigningException, KeystoreException {
        KeyStore keyStore = openKeyStore(password);
        try {
            String alias = selectAlias(keyStore);
            Key key = keyStore.getKey(alias, password == null ? null : password.toCharArray());
            if (!(key instanceof PrivateKey)) {
                throw new KeystoreException("The entry " + alias + " in " + getDescription() + " holds no private key");
            }
            this.keyStore = keyStore;
            this.alias = alias;
            this.privateKey = (PrivateKey) key;
            this.password = password;
            this.chain = null;
        } catch (UnrecoverableKeyException e) {
            throw new SigningException("The password for the private key in " + getDescription() + " is incorrect.", e);
        } catch (GeneralSecurityException e) {
            throw new KeystoreException("Could not read the private key from " + getDescription() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Directories with issuer certificates (.cer, .crt, .pem, .der) that complete the chain of
     * the signing certificate.
     */
    public void setCertificateDirs(List<File> certificateDirs) throws KeystoreException {
        this.certificateDirs = new ArrayList<>(certificateDirs);
        this.chain = null;
        if (privateKey != null) {
            checkChain(getCertificateChain());
        }
    }

    /**
     * Called with the completed chain when certificate directories are set.
     */
    protected void checkChain(X509Certificate[] chain) throws KeystoreException {
    }

    public PrivateKey getPrivateKey() throws KeystoreException {
        if (privateKey == null) {
            if (requiresPassword() && (password == null || password.isEmpty())) {
                throw new KeystoreException("No password was given for " + getDescription());
            }
            try {
                unlock(password);
            } catch (SigningException e) {
                throw new KeystoreException(e.getMessage(), e);
            }
        }
        return privateKey;
    }

    /**
     * The signing certificate first, then its issuers up to a self-signed root where the key
     * store or the certificate directories have them.
     */
    public X509Certificate[] getCertificateChain() throws KeystoreException {
        getPrivateKey();
        if (chain == null) {
            try {
                List<X509Certificate> result = new ArrayList<>();
                Certificate[] stored = keyStore.getCertificateChain(alias);
                for (Certificate certificate : stored != null ? stored : new Certificate[] {keyStore.getCertificate(alias)}) {
                    result.add((X509Certificate) certificate);
                }
                List<X509Certificate> pool = loadCertificateDirs();
                X509Certificate last = result.get(result.size() - 1);
                while (!isSelfIssued(last)) {
                    X509Certificate issuer = findIssuer(last, pool);
                    if (issuer == null || result.contains(issuer)) {
                        break;
                    }
                    result.add(issuer);
                    last = issuer;
                }
                chain = result.toArray(new X509Certificate[0]);
            } catch (GeneralSecurityException | IOException e) {
                throw new KeystoreException("Could not read the certificates of " + getDescription() + ": " + e.getMessage(), e);
            }
        }
        return chain.clone();
    }

    public X509Certificate getCertificate() throws KeystoreException {
        return getCertificateChain()[0];
    }

    /**
     * The key entries of the store with their certificates, for choosing one in the settings.
     */
    public List<CertificateInfo> getCertificates() throws KeystoreException {
        KeyStore keyStore = this.keyStore;
        if (keyStore == null) {
            try {
                keyStore = openKeyStore(password);
            } catch (SigningException e) {
                throw new KeystoreException(e.getMessage(), e);
            }
        }
        try {
            List<CertificateInfo> result = new ArrayList<>();
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(alias) && keyStore.getCertificate(alias) instanceof X509Certificate) {
                    result.add(new CertificateInfo(alias, (X509Certificate) keyStore.getCertificate(alias)));
                }
            }
            return result;
        } catch (GeneralSecurityException e) {
            throw new KeystoreException("Could not list the certificates of " + getDescription() + ": " + e.getMessage(), e);
        }
    }

    /**
     * A warning when the signing certificate has expired or expires within 30 days, otherwise
     * null.
     */
    @Nullable
    public String getExpirationWarning() throws KeystoreException {
        X509Certificate certificate = getCertificate();
        Date notAfter = certificate.getNotAfter();
        String date = DateFormat.getDateInstance(DateFormat.LONG).format(notAfter);
        long now = System.currentTimeMillis();
        if (notAfter.getTime() < now) {
            return "The code signing certificate " + certificate.getSubjectX500Principal().getName() + " expired on " + date + ".";
        } else if (notAfter.getTime() - now < TimeUnit.DAYS.toMillis(EXPIRATION_WARNING_DAYS)) {
            return "The code signing certificate " + certificate.getSubjectX500Principal().getName() + " expires on " + date + ".";
        }
        return null;
    }

    /**
     * Signs with the private key, e.g. SHA256withRSA for an RSA key and SHA2.
     */
    public ContentSigner createContentSigner(CodeSigningOptions digest) throws KeystoreException {
        PrivateKey key = getPrivateKey();
        String keyAlgorithm = key.getAlgorithm().equals("EC") ? "ECDSA" : key.getAlgorithm();
        JcaContentSignerBuilder builder = new JcaContentSignerBuilder(digest.getAlgorithm().replace("-", "") + "with" + keyAlgorithm);
        if (getProvider() != null) {
            builder.setProvider(getProvider());
        }
        try {
            return builder.build(key);
        } catch (OperatorCreationException e) {
            throw new KeystoreException("The key in " + getDescription() + " cannot sign: " + e.getMessage(), e);
        }
    }

    private List<X509Certificate> loadCertificateDirs() throws IOException, GeneralSecurityException {
        List<X509Certificate> result = new ArrayList<>();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (File dir : certificateDirs) {
            File[] files = dir.listFiles((d, name) -> name.matches("(?i).*\\.(cer|crt|pem|der)"));
            if (files == null) {
                continue;
            }
            Arrays.sort(files);
            for (File file : files) {
                try (InputStream in = new FileInputStream(file)) {
                    for (Certificate certificate : factory.generateCertificates(in)) {
                        result.add((X509Certificate) certificate);
                    }
                }
            }
        }
        return result;
    }

    private static X509Certificate findIssuer(X509Certificate certificate, List<X509Certificate> candidates) {
        for (X509Certificate candidate : candidates) {
            if (candidate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                try {
                    certificate.verify(candidate.getPublicKey());
                    return candidate;
                } catch (GeneralSecurityException e) {
                    // same name, other key: keep looking
                }
            }
        }
        return null;
    }

    protected static boolean isSelfIssued(X509Certificate certificate) {
        return certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal());
    }

    /**
     * Opens a key store from a file, telling a wrong password apart from other failures.
     */
    protected KeyStore loadKeyStore(String type, File file, @Nullable String password) throws SigningException, KeystoreException {
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance(type);
            keyStore.load(in, password == null ? null : password.toCharArray());
            return keyStore;
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException || e.getCause() instanceof BadPaddingException) {
                throw new SigningException("The password for the key store " + file + " is incorrect.", e);
            }
            throw new KeystoreException("Could not read the key store " + file + ": " + e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            throw new KeystoreException("Could not read the key store " + file + ": " + e.getMessage(), e);
        }
    }
}

package com.melmedor.config.license;

import com.welneria.internal.license.License;
import com.welneria.internal.license.LicenseKey;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.LocalDate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Verifies the MAC of a serial key (see {@link LicenseKey} for its form). Each key kind has a MAC id
 * and takes the part of the MAC at a fixed offset and length: the MAC is HMAC-SHA256 over the key's
 * data and period, keyed with HMAC-SHA256("mac" + id) under the issuer's secret, written as 64
 * lower-case hex digits.
 * <p>
 * The issuer's secret is the resource {@value #SECRET_RESOURCE} beside this class. It belongs to
 * the one who issues keys and is not part of the source; without it no key verifies.
 */
public abstract class AbstractKeyParser {
    public static final String SECRET_RESOURCE = "serial-mac.secret";
    private static final String HMAC = "HmacSHA256";

    private static byte[] secret;
    private static boolean secretLoaded;

    /**
     * The message of the last key whose MAC was right but whose period had run out.
     */
    private String expiredMessage;

    protected abstract int getMajorVersion();

    /**
     * The edition letters a key of this product may start with.
     */
    protected abstract char[] getEditionCodes();

    /**
     * True if hash is the part [offset, offset + length) of the MAC of message for the key kind
     * macId, the message belongs to this product and major version, and the period has not run out.
     */
    protected boolean verify(String hash, String period, String message, int macId, int offset, int length) {
        if (!isOwnPrefix(message)) {
            return false;
        }
        byte[] issuerSecret = getSecret();
        if (issuerSecret == null) {
            return false;
        }
        String mac = hex(hmac(hmac(issuerSecret, "mac" + macId), message));
        if (offset < 0 || length <= 0 || offset + length > mac.length() || hash.length() != length) {
            return false;
        }
        byte[] expected = mac.substring(offset, offset + length).getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(expected, hash.toLowerCase().getBytes(StandardCharsets.US_ASCII))) {
            return false;
        }
        if (!isCurrent(period)) {
            expiredMessage = message;
            return false;
        }
        return true;
    }

    /**
     * The status of a serial that no key kind verified: why it was refused.
     */
    protected int checkKey(String serial) {
        LicenseKey key = new LicenseKey(serial);
        if (key.getCode() < 0) {
            return key.getCode();
        }
        if (!isEditionCode(key.getEditionCode())) {
            return License.WRONG_PRODUCT;
        }
        if (key.getVersion() != getMajorVersion()) {
            return License.WRONG_VERSION;
        }
        if ((key.getData() + key.getPeriod()).equals(expiredMessage)) {
            return License.EXPIRED;
        }
        return License.INVALID;
    }

    private boolean isOwnPrefix(String message) {
        int end = message.indexOf('-');
        if (end < 2 || !isEditionCode(message.charAt(0))) {
            return false;
        }
        return message.substring(1, end).equals(String.valueOf(getMajorVersion()));
    }

    private boolean isEditionCode(char code) {
        for (char editionCode : getEditionCodes()) {
            if (editionCode == code) {
                return true;
            }
        }
        return false;
    }

    private static boolean isCurrent(String period) {
        if (License.NO_PERIOD.equals(period)) {
            return true;
        }
        LocalDate lastDay = License.parsePeriod(period);
        return lastDay != null && !LocalDate.now().isAfter(lastDay);
    }

    private static synchronized byte[] getSecret() {
        if (!secretLoaded) {
            secretLoaded = true;
            try (InputStream in = AbstractKeyParser.class.getResourceAsStream(SECRET_RESOURCE)) {
                if (in != null) {
                    byte[] bytes = in.readAllBytes();
                    secret = bytes.length > 0 ? bytes : null;
                }
            } catch (IOException e) {
                secret = null;
            }
        }
        return secret;
    }

    private static byte[] hmac(byte[] key, String message) {
        try {
            Mac mac = Mac.getInstance(HMAC);
            mac.init(new SecretKeySpec(key, HMAC));
            return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }
}

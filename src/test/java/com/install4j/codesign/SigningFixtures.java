package com.install4j.codesign;

import tsa.TimestampServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.TimeStampToken;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Key stores, the time stamp stand-in, a small Mach-O file and readers of what the signers write,
 * for the signing tests.
 */
public final class SigningFixtures {
    public static final String PASSWORD = "secret";
    private static String timestampUrl;

    private SigningFixtures() {
    }

    /**
     * Writes a PKCS #12 key store with one self-signed RSA key, as keytool makes it, and returns
     * its certificate.
     */
    public static X509Certificate createKeystore(File file) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Test Signer");
        long now = System.currentTimeMillis();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 365 * 86400000L), name, keyPair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("signer", keyPair.getPrivate(), PASSWORD.toCharArray(), new Certificate[] {certificate});
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, PASSWORD.toCharArray());
        }
        return certificate;
    }

    /**
     * Starts the RFC 3161 stand-in in this JVM on first use and returns its URL.
     */
    public static synchronized String timestampUrl() throws Exception {
        if (timestampUrl == null) {
            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            System.setOut(new PrintStream(printed, true));
            try {
                TimestampServer.main(new String[0]);
            } finally {
                System.setOut(out);
            }
            timestampUrl = printed.toString().trim();
        }
        return timestampUrl;
    }

    /**
     * A 64-bit x86 Mach-O executable of two pages: header, __TEXT with one section, __LINKEDIT.
     */
    public static byte[] macho() {
        ByteBuffer b = ByteBuffer.allocate(0x2000).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0xfeedfacf).putInt(0x01000007).putInt(3).putInt(2).putInt(2).putInt(72 + 80 + 72).putInt(0).putInt(0);
        b.putInt(0x19).putInt(72 + 80).put(name16("__TEXT")).putLong(0x100000000L).putLong(0x1000).putLong(0).putLong(0x1000)
                .putInt(5).putInt(5).putInt(1).putInt(0);
        b.put(name16("__text")).put(name16("__TEXT")).putLong(0x100000800L).putLong(4).putInt(0x800).putInt(4)
                .putInt(0).putInt(0).putInt(0x80000400).putInt(0).putInt(0).putInt(0);
        b.putInt(0x19).putInt(72).put(name16("__LINKEDIT")).putLong(0x100001000L).putLong(0x1000).putLong(0x1000).putLong(0x1000)
                .putInt(1).putInt(1).putInt(0).putInt(0);
        b.put(0x800, new byte[] {0x31, (byte) 0xc0, (byte) 0xc3});
        b.put(0x1000, "linkedit".getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }

    private static byte[] name16(String name) {
        return Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 16);
    }

    /**
     * The load command of the given type in a thin 64-bit Mach-O file, from its cmd field on.
     */
    public static ByteBuffer loadCommand(byte[] macho, int type) {
        ByteBuffer b = ByteBuffer.wrap(macho).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0, offset = 32; i < b.getInt(16); i++, offset += b.getInt(offset + 4)) {
            if (b.getInt(offset) == type) {
                return b.duplicate().order(ByteOrder.LITTLE_ENDIAN).position(offset).slice().order(ByteOrder.LITTLE_ENDIAN);
            }
        }
        throw new AssertionError("no load command " + type);
    }

    /**
     * The blobs of the code signature that LC_CODE_SIGNATURE points at, by slot type.
     */
    public static Map<Integer, byte[]> codeSignature(byte[] macho) {
        ByteBuffer command = loadCommand(macho, 0x1d);
        return blobs(Arrays.copyOfRange(macho, command.getInt(8), command.getInt(8) + command.getInt(12)));
    }

    /**
     * The blobs of an embedded signature super blob (0xFADE0CC0), by slot type.
     */
    public static Map<Integer, byte[]> blobs(byte[] superBlob) {
        ByteBuffer b = ByteBuffer.wrap(superBlob);
        assertEquals(0xfade0cc0, b.getInt(0));
        Map<Integer, byte[]> blobs = new HashMap<>();
        for (int i = 0; i < b.getInt(8); i++) {
            int offset = b.getInt(16 + 8 * i);
            blobs.put(b.getInt(12 + 8 * i), Arrays.copyOfRange(superBlob, offset, offset + b.getInt(offset + 4)));
        }
        return blobs;
    }

    /**
     * Checks the CMS blob (slot 0x10000): a detached signature over the code directory by the
     * certificate, time stamped by the stand-in over the signature value.
     */
    public static void verifyCms(Map<Integer, byte[]> blobs, X509Certificate certificate) throws Exception {
        byte[] cms = blobs.get(0x10000);
        assertEquals(0xfade0b01, ByteBuffer.wrap(cms).getInt());
        CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(blobs.get(0)), Arrays.copyOfRange(cms, 8, cms.length));
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
        assertTrue(signedData.getCertificates().getMatches(null).contains(new X509CertificateHolder(certificate.getEncoded())));
        verifyTimestamp(new TimeStampToken(new CMSSignedData(signer.getUnsignedAttributes()
                .get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded())), signer.getSignature());
    }

    /**
     * Checks a time stamp token of the stand-in over the SHA-256 digest of signature.
     */
    public static void verifyTimestamp(TimeStampToken token, byte[] signature) throws Exception {
        X509CertificateHolder tsa = (X509CertificateHolder) token.getCertificates().getMatches(token.getSID()).iterator().next();
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa));
        assertEquals("CN=Stand-in Time Stamp Server", tsa.getSubject().toString());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signature), token.getTimeStampInfo().getMessageImprintDigest());
    }
}

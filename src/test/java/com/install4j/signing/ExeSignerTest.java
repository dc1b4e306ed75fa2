/*
 * Signs a hand-built PE32+ executable with a keystore made by SigningFixtures and checks the
 * result byte by byte and structurally. pe32Plus builds the same 0x400-byte image on every call,
 * so the unsigned bytes serve as the reference. The signed file must be that image with one
 * certificate table appended, found through the table entry in the optional header. The CMS data
 * in the table is verified against the certificate, its file digest is recomputed over the
 * unsigned image with the excluded ranges skipped, and its timestamp token is checked. The
 * wrong-password test checks that a failure leaves the file unchanged.
 */
package com.install4j.signing;

import com.install4j.codesign.SigningFixtures;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.install4j.codesign.SigningFixtures.PASSWORD;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The offsets below hold only for the layout pe32Plus writes.
 */
class ExeSignerTest {
    /**
     * The certificate table entry of a PE32+ file whose PE header is at 0x40: 0x40 + 24 + 112 + 4 * 8.
     */
    private static final int CERTIFICATE_ENTRY = 0xe8;
    /**
     * The checksum field sits 64 bytes into the optional header, which starts 24 bytes after the
     * PE header at 0x40 (4-byte signature plus 20-byte file header): 0x40 + 24 + 64 = 0x40 + 88 =
     * 0x98.
     */
    private static final int CHECKSUM = 0x40 + 88;

    @TempDir
    File dir;

    /**
     * Signs twice with main, as a user runs it; the second signature replaces the first.
     */
    @Test
    void signsAndTimestampsPeFile() throws Exception {
        File keystore = new File(dir, "sign.p12");
        X509Certificate certificate = SigningFixtures.createKeystore(keystore);
        File exe = new File(dir, "hello.exe");
        byte[] unsigned = pe32Plus();
        Files.write(exe.toPath(), unsigned);
        // ExeSigner is given the timestamp service's URL through this system property; clearing it
        // in finally keeps it out of other tests even when signing fails.
        System.setProperty("install4j.timestampUrl", SigningFixtures.timestampUrl());
        try {
            ExeSigner.main(new String[] {keystore.getPath(), PASSWORD, exe.getPath()});
            ExeSigner.main(new String[] {keystore.getPath(), PASSWORD, exe.getPath()});
        } finally {
            System.clearProperty("install4j.timestampUrl");
        }

        byte[] signed = Files.readAllBytes(exe.toPath());
        ByteBuffer pe = ByteBuffer.wrap(signed).order(ByteOrder.LITTLE_ENDIAN);
        int offset = pe.getInt(CERTIFICATE_ENTRY);
        int size = pe.getInt(CERTIFICATE_ENTRY + 4);
        // The table starts right where the 0x400-byte unsigned image ended and runs to the end of
        // the file. This still holds after two runs, so the second signature replaced the first
        // rather than adding a second table.
        assertEquals(unsigned.length, offset);
        assertEquals(signed.length, offset + size);
        // The first 8 bytes of the table are its own header: a length equal to the entry's size,
        // then the revision and certificate type fields. The CMS data starts at offset + 8.
        assertEquals(size, pe.getInt(offset));
        assertEquals(0x0200, pe.getShort(offset + 4));
        assertEquals(0x0002, pe.getShort(offset + 6));

        CMSSignedData signedData = new CMSSignedData(Arrays.copyOfRange(signed, offset + 8, offset + size));
        assertEquals("1.3.6.1.4.1.311.2.1.4", signedData.getSignedContentTypeOID());
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
        assertTrue(signedData.getCertificates().getMatches(signer.getSID()).contains(new X509CertificateHolder(certificate.getEncoded())));

        // the file digest in SpcIndirectDataContent leaves out the checksum, the table entry and the table
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(unsigned, 0, CHECKSUM);
        // For the 0x400-byte image this hashes bytes 0 to 0x98, 0x9c to 0xe8 and 0xf0 to 0x400,
        // skipping the 4-byte checksum and the 8-byte table entry; the table itself is not part of
        // the unsigned image.
        digest.update(unsigned, CHECKSUM + 4, CERTIFICATE_ENTRY - CHECKSUM - 4);
        digest.update(unsigned, CERTIFICATE_ENTRY + 8, unsigned.length - CERTIFICATE_ENTRY - 8);
        ASN1Sequence indirectData = ASN1Sequence.getInstance(signedData.getSignedContent().getContent());
        // Element 1 of the indirect data is a sequence whose element 1 holds the file digest as an
        // octet string.
        assertArrayEquals(digest.digest(), ASN1OctetString.getInstance(ASN1Sequence.getInstance(indirectData.getObjectAt(1)).getObjectAt(1)).getOctets());

        // The timestamp is read from the signer's unsigned attributes; its first value is
        // re-encoded, parsed as a token and checked against the signer's signature.
        byte[] token = signer.getUnsignedAttributes().get(new ASN1ObjectIdentifier("1.3.6.1.4.1.311.3.3.1"))
                .getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded();
        SigningFixtures.verifyTimestamp(new TimeStampToken(new CMSSignedData(token)), signer.getSignature());
    }

    @Test
    void wrongPasswordLeavesFileUnsigned() throws Exception {
        File keystore = new File(dir, "sign.p12");
        SigningFixtures.createKeystore(keystore);
        File exe = new File(dir, "hello.exe");
        Files.write(exe.toPath(), pe32Plus());
        KeystoreException e = assertThrows(KeystoreException.class, () -> ExeSigner.main(new String[] {keystore.getPath(), "wrong", exe.getPath()}));
        assertEquals("The password for the key store " + keystore + " is incorrect.", e.getMessage());
        // pe32Plus returns identical bytes on every call, so this compares the file with the image
        // written before the failed run.
        assertArrayEquals(pe32Plus(), Files.readAllBytes(exe.toPath()));
    }

    /**
     * A minimal x64 console executable: headers, one .text section with "xor eax, eax; ret".
     */
    private static byte[] pe32Plus() {
        ByteBuffer b = ByteBuffer.allocate(0x400).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort(0, (short) 0x5a4d).putInt(0x3c, 0x40);
        b.position(0x40);
        // One section and an optional header size of 0xf0 (240 bytes) put the section table at
        // 0x40 + 24 + 240 = 0x148, where the code moves to below.
        b.putInt(0x4550).putShort((short) 0x8664).putShort((short) 1).putInt(0).putInt(0).putInt(0).putShort((short) 0xf0).putShort((short) 0x22);
        b.putShort((short) 0x20b).putShort((short) 0).putInt(0x200).putInt(0).putInt(0).putInt(0x1000).putInt(0x1000);
        // Ends with a count of 16 data directories, all left zero by allocate, so the certificate
        // entry is empty before signing.
        b.putLong(0x140000000L).putInt(0x1000).putInt(0x200).putShort((short) 6).putShort((short) 0).putInt(0).putShort((short) 6).putShort((short) 0)
                .putInt(0).putInt(0x2000).putInt(0x200).putInt(0).putShort((short) 3).putShort((short) 0x8160)
                .putLong(0x100000).putLong(0x1000).putLong(0x100000).putLong(0x1000).putInt(0).putInt(16);
        b.position(0x148);
        // The section's raw data is 0x200 bytes at file offset 0x200, so the image ends at exactly
        // 0x400; only its first 3 bytes hold code.
        b.put(".text\0\0\0".getBytes()).putInt(3).putInt(0x1000).putInt(0x200).putInt(0x200).putInt(0).putInt(0).putInt(0).putInt(0x60000020);
        b.put(0x200, new byte[] {0x31, (byte) 0xc0, (byte) 0xc3});
        return b.array();
    }
}

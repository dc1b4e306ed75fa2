/*
 * Signs the two-page Mach-O from SigningFixtures.macho in place with MachoCodeSigner and reads the
 * result back through the fixture readers. loadCommand finds LC_CODE_SIGNATURE, codeSignature
 * splits its super blob into blobs keyed by slot, and the local segmentEnd and cString read
 * segment extents and NUL-terminated names. One test signs with a key store and a time stamp URL,
 * then checks the layout, the code directory fields, the page hashes, the entitlements and the CMS
 * blob. The other passes no certificate source and checks that the ad hoc signature has neither a
 * CMS blob nor an entitlements blob.
 */
package com.install4j.codesign.macos;

import com.install4j.codesign.CertificateSource;
import com.install4j.codesign.CodeSigningOptions;
import com.install4j.codesign.SigningContext;
import com.install4j.codesign.SigningFixtures;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MachoCodeSignerTest {
    @TempDir
    File dir;

    @Test
    void embedsSignatureWithPageHashesAndCms() throws Exception {
        File keystore = new File(dir, "mac.p12");
        X509Certificate certificate = SigningFixtures.createKeystore(keystore);
        CertificateSource certificateSource = new CertificateSource(keystore);
        certificateSource.setKeystorePassword(SigningFixtures.PASSWORD);
        File file = new File(dir, "hello");
        Files.write(file.toPath(), SigningFixtures.macho());

        // The time stamp URL starts the in-JVM time stamp server on first use; verifyCms later
        // checks the token that server issued.
        MachoCodeSigner signer = new MachoCodeSigner(certificateSource, CodeSigningOptions.SHA2, CodeSigningOptions.SHA2,
                new SigningContext(SigningFixtures.timestampUrl(), 10, 1), true);
        signer.setIdentifier("com.example.hello");
        signer.sign(file);

        byte[] signed = Files.readAllBytes(file.toPath());
        // the signature follows the code and __LINKEDIT grows to end with it
        ByteBuffer command = SigningFixtures.loadCommand(signed, 0x1d);
        // The unsigned image is exactly 0x2000 bytes, so a signature at offset 0x2000 sits
        // directly after the existing content, and the file must end where the signature ends.
        assertEquals(0x2000, command.getInt(8));
        assertEquals(signed.length, 0x2000 + command.getInt(12));
        // The file offset plus file size of __LINKEDIT must reach the new file end, so the segment
        // was stretched to cover the signature.
        assertEquals(signed.length, segmentEnd(signed, "__LINKEDIT"));

        Map<Integer, byte[]> blobs = SigningFixtures.codeSignature(signed);
        ByteBuffer codeDirectory = ByteBuffer.wrap(blobs.get(0));
        // Code directory fields are read at fixed offsets: 12 holds the flags, 20 the identifier
        // offset, 28 the code slot count, 32 the code limit, 37 the hash type and 39 the log2 page
        // size. A page size of 2^12 = 4096 and a code limit of 0x2000 give the 2 slots.
        assertEquals(0xfade0c02, codeDirectory.getInt(0));
        assertEquals(0x10000, codeDirectory.getInt(12), "hardened runtime");
        assertEquals("com.example.hello", cString(blobs.get(0), codeDirectory.getInt(20)));
        assertEquals(2, codeDirectory.getInt(28), "one hash per 4 KiB page");
        assertEquals(0x2000, codeDirectory.getInt(32));
        assertEquals(2, codeDirectory.get(37), "SHA-256");
        assertEquals(12, codeDirectory.get(39));
        int hashOffset = codeDirectory.getInt(16);
        // Hashes are computed over the signed file, so page 0 includes the load commands as
        // signing rewrote them; each 32-byte hash sits hashOffset + page * 32 into the code
        // directory.
        for (int page = 0; page < 2; page++) {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(signed, page * 0x1000, (page + 1) * 0x1000));
            assertArrayEquals(hash, Arrays.copyOfRange(blobs.get(0), hashOffset + page * 32, hashOffset + page * 32 + 32));
        }
        // Slot 5 holds the entitlements, which must grant allow-jit.
        assertTrue(new String(blobs.get(5), StandardCharsets.UTF_8).contains("com.apple.security.cs.allow-jit"));
        SigningFixtures.verifyCms(blobs, certificate);
    }

    @Test
    void adHocSignatureHasNoCms() throws Exception {
        File file = new File(dir, "hello.bin");
        Files.write(file.toPath(), SigningFixtures.macho());
        new MachoCodeSigner(null, CodeSigningOptions.SHA2, CodeSigningOptions.SHA2, new SigningContext(null, 1, 1), true).sign(file);

        Map<Integer, byte[]> blobs = SigningFixtures.codeSignature(Files.readAllBytes(file.toPath()));
        ByteBuffer codeDirectory = ByteBuffer.wrap(blobs.get(0));
        assertEquals(2, codeDirectory.getInt(12), "ad hoc, without hardened runtime");
        // With no identifier set, the file name without its .bin extension becomes the identifier.
        assertEquals("hello", cString(blobs.get(0), codeDirectory.getInt(20)));
        assertFalse(blobs.containsKey(0x10000));
        assertFalse(blobs.containsKey(5));
    }

    private static long segmentEnd(byte[] macho, String name) {
        ByteBuffer b = ByteBuffer.wrap(macho).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Load commands start after the 32-byte 64-bit header; ncmds is at offset 16, and each
        // command's size at its own offset 4 steps to the next command.
        for (int i = 0, offset = 32; i < b.getInt(16); i++, offset += b.getInt(offset + 4)) {
            if (b.getInt(offset) == 0x19 && cString(macho, offset + 8).equals(name)) {
                // In a 64-bit segment command, the file offset is at byte 40 and the file size at
                // byte 48.
                return b.getLong(offset + 40) + b.getLong(offset + 48);
            }
        }
        throw new AssertionError("no segment " + name);
    }

    private static String cString(byte[] bytes, int offset) {
        int end = offset;
        // With no NUL before the array ends, indexing throws ArrayIndexOutOfBoundsException.
        while (bytes[end] != 0) {
            end++;
        }
        return new String(bytes, offset, end - offset, StandardCharsets.US_ASCII);
    }
}

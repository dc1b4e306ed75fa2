/*
 * Signs a Windows PE executable in place. It finds the checksum and certificate-table fields from
 * the PE header offset, writes a zero checksum, and feeds every byte except those two fields to a
 * SignatureBuilder. It then pads the file to an 8-byte boundary, appends the finished signature
 * with zero padding, and records the signature's offset and size in the certificate-table field.
 * main takes a keystore file, its password and the target file from args, and reads timestamp
 * URLs, commercial signing and the digest type from system properties.
 */
package com.install4j.signing;

import com.welneria.internal.io.StreamCopier;
import com.melmedor.errors.LauncherException;
import com.install4j.codesign.CertificateSource;
import com.install4j.codesign.CodeSigningOptions;
import com.install4j.codesign.SignatureProvider;
import com.install4j.codesign.SigningContext;
import com.install4j.codesign.SigningException;
import com.install4j.signing.KeystoreException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;

public class ExeSigner extends AbstractSigner {
    public static final String TIMESTAMP_URLS = "http://timestamp.digicert.com;http://timestamp.globalsign.com";
    /**
     * The certificate-table offset is written as an unsigned 32-bit value, so a signature starting
     * past this value cannot be recorded.
     */
    private static final long MAX_UINT32 = 0xffffffffL;

    private final SignatureBuilder signer;

    public ExeSigner(SignatureProvider accumulator, CodeSigningOptions digestType, boolean commercialSigning, SigningContext timestampConfig) throws MalformedURLException, KeystoreException {
        super();
        this.signer = new SignatureBuilder(accumulator, digestType, commercialSigning, timestampConfig);
    }

    public void sign(File file) throws IOException, KeystoreException, LauncherException {
        try (RandomAccessFile exe = new RandomAccessFile(file, "rw")) {
            int headerOffset = readHeaderOffset(exe);
            // 64-bit optional headers are 16 bytes longer before the data directories
            int dataDirectoryShift = is64Bit() ? 16 : 0;

            // The checksum lies 88 bytes past the header offset, and the certificate-table entry
            // lies 152 bytes past it, or 168 bytes for 64-bit files. For example, a header offset
            // of 128 puts the checksum at 216 and the table entry at 280, or 296 for 64-bit files.
            int checksumOffset = headerOffset + 88;
            int certificateTableOffset = headerOffset + 152 + dataDirectoryShift;

            exe.seek(certificateTableOffset);
            long truncateAt = getTruncateLength();
            // Only a positive truncate length shortens the file; zero or less leaves its length
            // unchanged.
            if (truncateAt > 0) {
                exe.setLength(truncateAt);
            }
            exe.seek(0);

            byte[] MZ = readBytes(checksumOffset);
            signer.update(MZ);

            // Checksum
            exe.writeInt(0);

            // Up to the certificate table
            byte[] PE = readBytes(60 + dataDirectoryShift);
            signer.update(PE);

            // Certificate table
            exe.skipBytes(8);

            byte[] buf = new byte[20480];
            // Everything from just after the table entry to the end of the file is hashed in 20 KB
            // chunks.
            while (exe.getFilePointer() < exe.length()) {
                int exeBytesRead = exe.read(buf);
                if (exeBytesRead > 0) {
                    signer.update(buf, 0, exeBytesRead);
                }
            }

            // For example, a length of 1001 rounds up to 1008, so 7 zero bytes are both hashed and
            // appended. The signature then starts on an 8-byte boundary.
            int toAlign = (int) (StreamCopier.alignUp(exe.length(), 8) - exe.length());
            if (toAlign > 0) {
                byte[] filler = new byte[toAlign];
                signer.update(filler);
                exe.write(filler);
            }

            byte[] cmsData = signer.finish(false, null);
            // The signature length is rounded up to a multiple of 8; for example, 1234 bytes
            // becomes 1240.
            int newCertificateLength = (int) StreamCopier.alignUp(cmsData.length, 8);
            // The signature block starts here, at the aligned end of the file; this position
            // becomes the certificate-table offset.
            long oldCertPointer = exe.getFilePointer();

            updateCertificateTable(newCertificateLength + 8);

            exe.write(new byte[] {0x00, 0x02, 0x02, 0x00});
            exe.write(cmsData);

            int align = newCertificateLength - cmsData.length;
            if (align > 0) {
                // Zero bytes pad the signature out to its rounded length, so the file ends on an
                // 8-byte boundary.
                exe.write(new byte[align]);
            }

            exe.seek(certificateTableOffset);
            // Beyond 4 GB the position no longer fits the 32-bit field, so signing stops with a
            // LauncherException.
            if (oldCertPointer > MAX_UINT32) {
                throw new LauncherException("Signature position is larger than 4 GB and cannot be written to the file. Please use external data files.");
            }
            writeCertificateOffset(oldCertPointer);

            updateCertificateTable(newCertificateLength + 8);
        }
    }

    public static void main(String[] args) throws KeystoreException, IOException, SigningException, LauncherException {
        // The timestamp URLs default to the built-in list, commercial signing defaults to false,
        // and the digest defaults to SHA2.
        String timestampURLs = System.getProperty("install4j.timestampUrl", TIMESTAMP_URLS);
        boolean commercialSigning = Boolean.getBoolean("install4j.commercialSigning");
        CodeSigningOptions type = CodeSigningOptions.fromId(System.getProperty("install4j.winDigest", CodeSigningOptions.SHA2.getId()));

        CertificateSource accumulator = new CertificateSource(new File(args[0]));
        accumulator.setKeystorePassword(args[1]);

        SigningContext timestampConfig = new SigningContext(timestampURLs, 10, 3);
        new ExeSigner(accumulator, type, commercialSigning, timestampConfig).sign(new File(args[2]));
    }
}

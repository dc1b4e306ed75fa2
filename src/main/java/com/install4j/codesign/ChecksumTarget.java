/*
 * Snapshots a file's length and CRC32 when a target is created, so verify can later tell whether a
 * given file still holds the same bytes. The abstract target extends SignatureProvider, reports
 * its file path as its description and returns the inherited provider field. The nested Checksum
 * does all the reading and comparing.
 */
package com.install4j.codesign;

import com.welneria.internal.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.security.Provider;
import java.util.zip.CRC32;

public abstract class ChecksumTarget extends SignatureProvider {
    protected File file;
    /**
     * Taken once in the constructor, so later changes to the file show up only when verify
     * compares against it.
     */
    private Checksum checksum;

    protected ChecksumTarget(File file) throws IOException {
        this.file = file;
        checksum = new Checksum(file);
    }

    public File getFile() {
        return file;
    }

    public boolean verify(File fileToVerify) throws IOException {
        return checksum.verify(fileToVerify);
    }

    @Override
    public String getDescription() {
        return String.valueOf(getFile());
    }

    @Override
    public Provider getProvider() {
        return provider;
    }

    // Length and CRC32 of a file's content; a missing file leaves both at zero
    public static class Checksum {
        private int length;
        private long crc;

        public Checksum(File file) throws IOException {
            if (!file.isFile()) {
                return;
            }
            byte[] data = FileUtil.readBytes(file);
            this.length = data.length;
            CRC32 crc32 = new CRC32();
            crc32.update(data);
            this.crc = crc32.getValue();
        }

        public boolean verify(File fileToVerify) throws IOException {
            if (fileToVerify.isFile()) {
                byte[] data = FileUtil.readBytes(fileToVerify);
                if (this.length == data.length) {
                    CRC32 crc32 = new CRC32();
                    crc32.update(data);
                    return this.crc == crc32.getValue();
                }
                return false;
            }
            // A missing file matches only an original that was missing or empty, because CRC32 of
            // no bytes is 0 and both fields then stay 0.
            return this.length == 0 && this.crc == 0;
        }
    }
}

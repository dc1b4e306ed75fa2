package com.install4j.signing;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads and writes the parts of a PE file's headers that an Authenticode signature touches. All
 * reads and writes work at the file pointer of the file passed to readHeaderOffset.
 */
public abstract class AbstractSigner {
    private static final int PE32_PLUS_MAGIC = 0x20b;
    private RandomAccessFile file;
    private boolean is64Bit;

    /**
     * Checks the MZ and PE signatures, notes whether the optional header is PE32+ and returns the
     * offset of the PE signature.
     */
    protected int readHeaderOffset(RandomAccessFile file) throws IOException {
        this.file = file;
        file.seek(0);
        if (file.length() < 64 || readUnsignedShort() != 0x5a4d) {
            throw new IOException("not a Windows executable: MZ header missing");
        }
        file.seek(0x3c);
        int headerOffset = readInt();
        if (headerOffset < 64 || headerOffset + 24 + 2 > file.length()) {
            throw new IOException("not a Windows executable: bad PE header offset");
        }
        file.seek(headerOffset);
        if (readInt() != 0x4550) {
            throw new IOException("not a Windows executable: PE signature missing");
        }
        // the optional header follows the 20-byte COFF header and starts with its magic
        file.seek(headerOffset + 24);
        is64Bit = readUnsignedShort() == PE32_PLUS_MAGIC;
        return headerOffset;
    }

    protected boolean is64Bit() {
        return is64Bit;
    }

    /**
     * Reads the certificate table entry at the file pointer. An existing signature is always the
     * last thing in the file, so its offset is where the file is cut before signing again; 0 when
     * the file is unsigned.
     */
    protected long getTruncateLength() throws IOException {
        long offset = readInt() & 0xffffffffL;
        long size = readInt() & 0xffffffffL;
        return size > 0 ? offset : 0;
    }

    protected byte[] readBytes(int count) throws IOException {
        byte[] bytes = new byte[count];
        file.readFully(bytes);
        return bytes;
    }

    /**
     * Writes a certificate table size at the file pointer.
     */
    protected void updateCertificateTable(int size) throws IOException {
        writeInt(size);
    }

    protected void writeCertificateOffset(long offset) throws IOException {
        writeInt((int) offset);
    }

    private int readUnsignedShort() throws IOException {
        return file.read() | file.read() << 8;
    }

    private int readInt() throws IOException {
        byte[] bytes = readBytes(4);
        return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
    }

    private void writeInt(int value) throws IOException {
        file.write(new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
    }
}

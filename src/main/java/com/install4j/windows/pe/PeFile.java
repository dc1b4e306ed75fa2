package com.install4j.windows.pe;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the headers of Windows PE executables.
 */
public final class PeFile {
    private static final int PE32_PLUS_MAGIC = 0x20b;

    private PeFile() {
    }

    /**
     * True for a PE32+ (64-bit) image, false for PE32. Throws if the file is no PE executable.
     */
    public static boolean is64Bit(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (in.length() < 64 || readShortLE(in, 0) != 0x5a4d) {
                throw new IOException(file + " is not an executable");
            }
            long peOffset = readIntLE(in, 0x3c) & 0xffffffffL;
            if (peOffset + 26 > in.length() || readIntLE(in, peOffset) != 0x00004550) {
                throw new IOException(file + " is not a PE executable");
            }
            // the optional header follows the 4 byte signature and the 20 byte COFF header
            return readShortLE(in, peOffset + 24) == PE32_PLUS_MAGIC;
        }
    }

    private static int readShortLE(RandomAccessFile in, long offset) throws IOException {
        in.seek(offset);
        return in.readUnsignedByte() | in.readUnsignedByte() << 8;
    }

    private static int readIntLE(RandomAccessFile in, long offset) throws IOException {
        in.seek(offset);
        return in.readUnsignedByte() | in.readUnsignedByte() << 8 | in.readUnsignedByte() << 16 | in.readUnsignedByte() << 24;
    }
}

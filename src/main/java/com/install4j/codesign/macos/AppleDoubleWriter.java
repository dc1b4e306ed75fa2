package com.install4j.codesign.macos;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes an AppleDouble file ("._name") that carries extended attributes, as macOS writes them
 * when a file's attributes cannot be stored on the file system: empty Finder info followed by an
 * attribute header, the attribute entries and their data, all big-endian.
 */
public class AppleDoubleWriter {
    private static final int APPLE_DOUBLE_MAGIC = 0x00051607;
    private static final int VERSION = 0x00020000;
    private static final int FINDER_INFO_ID = 9;
    private static final int RESOURCE_FORK_ID = 2;
    /**
     * AppleDouble header with two entries, 32 bytes of Finder info and 2 bytes of padding.
     */
    private static final int HEADER_SIZE = 84;
    private static final int FINDER_INFO_OFFSET = 50;
    private static final int ATTR_MAGIC = 0x41545452;
    private static final int ATTR_HEADER_SIZE = 36;

    public static void write(File file, Map<String, byte[]> attributes) throws IOException {
        int entriesSize = 0;
        for (String name : attributes.keySet()) {
            entriesSize += entrySize(name);
        }
        int dataStart = HEADER_SIZE + ATTR_HEADER_SIZE + entriesSize;
        int dataLength = 0;
        for (byte[] value : attributes.values()) {
            dataLength += value.length;
        }
        int totalSize = dataStart + dataLength;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(APPLE_DOUBLE_MAGIC);
        out.writeInt(VERSION);
        out.write("Mac OS X        ".getBytes(StandardCharsets.US_ASCII));
        out.writeShort(2);
        out.writeInt(FINDER_INFO_ID);
        out.writeInt(FINDER_INFO_OFFSET);
        out.writeInt(totalSize - FINDER_INFO_OFFSET);
        out.writeInt(RESOURCE_FORK_ID);
        out.writeInt(totalSize);
        out.writeInt(0);
        out.write(new byte[32 + 2]);

        out.writeInt(ATTR_MAGIC);
        out.writeInt(0);
        out.writeInt(totalSize);
        out.writeInt(dataStart);
        out.writeInt(dataLength);
        out.write(new byte[12]);
        out.writeShort(0);
        out.writeShort(attributes.size());

        int offset = dataStart;
        for (Map.Entry<String, byte[]> attribute : attributes.entrySet()) {
            byte[] name = (attribute.getKey() + "\0").getBytes(StandardCharsets.UTF_8);
            out.writeInt(offset);
            out.writeInt(attribute.getValue().length);
            out.writeShort(0);
            out.writeByte(name.length);
            out.write(name);
            out.write(new byte[entrySize(attribute.getKey()) - 11 - name.length]);
            offset += attribute.getValue().length;
        }
        for (byte[] value : attributes.values()) {
            out.write(value);
        }
        out.flush();
        try (OutputStream fileOut = new FileOutputStream(file)) {
            bytes.writeTo(fileOut);
        }
    }

    /**
     * offset, length, flags, name length and the NUL-terminated name, padded to 4 bytes.
     */
    private static int entrySize(String name) {
        int size = 11 + name.getBytes(StandardCharsets.UTF_8).length + 1;
        return (size + 3) & ~3;
    }
}

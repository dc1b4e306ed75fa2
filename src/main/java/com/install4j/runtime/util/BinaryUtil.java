package com.install4j.runtime.util;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

/**
 * Channel and buffer helpers for binary files.
 */
public final class BinaryUtil {

    private BinaryUtil() {
    }

    /**
     * Reads until the buffer is full; fails at the end of the channel.
     */
    public static void readFully(FileChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                throw new EOFException();
            }
        }
    }

    /**
     * Writes the remaining bytes of the buffer.
     */
    public static void writeFully(FileChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
    }

    /**
     * The whole file in a buffer positioned at 0.
     */
    public static ByteBuffer readToBuffer(File file) throws IOException {
        return ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
    }
}

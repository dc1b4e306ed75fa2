package com.install4j.archive.image.compression;

/**
 * How the chunks of a disk image are stored.
 */
public enum CompressionMethod {
    NONE,
    ZLIB
}

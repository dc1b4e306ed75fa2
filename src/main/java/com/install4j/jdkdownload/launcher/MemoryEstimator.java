package com.install4j.jdkdownload.launcher;

import com.install4j.jdkdownload.MediaFileBuilder;

/**
 * Estimates the heap a compressor thread needs. A compressor holds twelve buffers; the estimate
 * is the size of one, in bytes. LZMA compression keeps its dictionary in memory, gzip needs
 * little beyond its copy buffers.
 */
public final class MemoryEstimator {
    private static final int MIB = 1024 * 1024;

    private MemoryEstimator() {
    }

    public static int estimate(MediaFileBuilder builder) {
        boolean lzma = builder.getSettings().getInstallerSettings().isUseLzma();
        int level = builder.getSettings().getInstallerSettings().getCompressionLevel();
        // LZMA grows its dictionary by 8 MiB per compression level.
        int perThread = lzma ? 32 * MIB + Math.max(1, level) * 8 * MIB : 16 * MIB;
        return perThread / 12;
    }
}

package com.install4j.jdkdownload.launcher;

import com.install4j.jdkdownload.MediaFileBuilder;
import com.melmedor.ProgressCallback;
import com.welneria.internal.io.StreamCopier;
import com.welneria.internal.util.ProgressRange;

import java.io.File;

/**
 * Writes the data files of segmentable media files. With the segment limit, the data is split
 * into segments, which takes less of a media file's progress.
 */
public class SegmentWriter {
    private final MediaFileBuilder builder;
    private final boolean enabled;
    private final File tempDir;

    public SegmentWriter(MediaFileBuilder builder, boolean enabled, File tempDir) {
        this.builder = builder;
        this.enabled = enabled;
        this.tempDir = tempDir;
    }

    /**
     * Whether the "segmentLimit" extension is on.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The directory segments are written to.
     */
    public File getTempDir() {
        return tempDir;
    }

    /**
     * A listener for writing the files below directory, reporting into range of callback.
     */
    public Listener createListener(File directory, ProgressCallback callback, ProgressRange range) {
        return new Listener(sizeOf(directory), callback, range);
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * Counts the bytes written and checks for cancellation.
     */
    public class Listener implements StreamCopier.ProgressListener {
        private final long total;
        private final ProgressCallback callback;
        private final ProgressRange range;
        private long done;

        private Listener(long total, ProgressCallback callback, ProgressRange range) {
            this.total = total;
            this.callback = callback;
            this.range = range;
        }

        @Override
        public void progressPerformed(long length) throws InterruptedException {
            builder.checkCancelled();
            done += length;
            callback.update(null, range.scale(total > 0 ? Math.min(1f, (float) done / total) : 1f));
        }
    }
}

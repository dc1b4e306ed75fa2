package com.install4j.jdkdownload.launcher;

import com.install4j.jdkdownload.BuildContext;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.install4j.runtime.installer.config.update.UpdateDescriptorEntryImpl;
import com.welneria.internal.io.FileDigests;
import com.welneria.internal.io.StreamCopier;
import com.welneria.internal.util.ProgressRange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The media files a build has written: their checksums, the lines of the output list and the
 * entries of the update descriptor. Media files may be finished on several threads at once.
 */
public class OutputRegistry {
    private final Map<String, FileDigests.Result> checksums = new TreeMap<>();
    private final List<MediaFileBuilder.OutputEntry> outputEntries = new ArrayList<>();
    private final List<UpdateDescriptorEntryImpl> updateEntries = new ArrayList<>();

    /**
     * Checksums by file name, in file name order.
     */
    public synchronized Map<String, FileDigests.Result> getChecksums() {
        return new TreeMap<>(checksums);
    }

    /**
     * Records the checksums of a media file; a later call for the same name replaces them, as
     * after notarization. size is the file's length.
     */
    public synchronized void addChecksum(String fileName, FileDigests.Result digests, long size) {
        checksums.put(fileName, digests);
    }

    public synchronized List<MediaFileBuilder.OutputEntry> getOutputEntries() {
        return new ArrayList<>(outputEntries);
    }

    public synchronized List<UpdateDescriptorEntryImpl> getUpdateEntries() {
        return new ArrayList<>(updateEntries);
    }

    /**
     * Moves a finished media file from the temporary directory to target, replacing an older
     * file, and records its checksums when the build writes checksum files. A copy across file
     * systems reports its progress into range.
     */
    public void moveMediaFile(BuildContext context, File source, File target, ProgressRange range, File targetDir) throws IOException, InterruptedException {
        MediaFileBuilder builder = context.getBuilder();
        Files.deleteIfExists(target.toPath());
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                StreamCopier.copyWithProgress(in, out, builder.createProgressListener(Math.max(1, source.length()), context.getProgressCallback(), range));
            }
            Files.delete(source.toPath());
        }
        if (builder.isMd5SumsEnabled() || builder.isSha256SumsEnabled()) {
            addChecksum(target.getName(), FileDigests.compute(target, builder.isMd5SumsEnabled(), builder.isSha256SumsEnabled()), target.length());
        }
    }

    /**
     * Records a media file for the output list and the update descriptor.
     */
    public synchronized void recordOutput(BuildContext context, File mediaFile, File targetDir) {
        outputEntries.add(new MediaFileBuilder.OutputEntry(context.getMediaFile(), mediaFile));
        FileDigests.Result digests = checksums.get(mediaFile.getName());
        updateEntries.add(new UpdateDescriptorEntryImpl(context.getMediaFile().getDisplayedId(), mediaFile.getName(),
                context.getProject().getInstallerSettings().getVersion(true), mediaFile.length(),
                digests != null ? digests.getMd5() : null, digests != null ? digests.getSha256() : null));
    }

    /**
     * A size for the log, e.g. "512 kB" or "1.5 GB".
     */
    public static String formatSize(long bytes) {
        String[] units = {"bytes", "kB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " bytes" : String.format(Locale.ENGLISH, "%.1f %s", value, units[unit]);
    }
}

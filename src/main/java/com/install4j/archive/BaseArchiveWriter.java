package com.install4j.archive;

import com.welneria.internal.util.ProgressRange;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Shared part of the writers: collects the entries (the output is written in finish), runs the
 * processor, checks for cancellation, reports progress by bytes copied and optionally digests the
 * data of each entry.
 */
public abstract class BaseArchiveWriter implements ArchiveWriter {
    private static final int BUFFER_SIZE = 65536;

    /**
     * Set by configure; when not null, wrapInput feeds every entry's data through it.
     */
    @Nullable
    protected MessageDigest digest;

    private final List<ArchiveEntry> entries = new ArrayList<>();
    private final Set<String> paths = new HashSet<>();
    private final Config config;
    private final Log log;
    private final boolean bufferedInput;
    private ProgressRange progress;
    @Nullable
    private Processor processor;
    private long timestamp;
    private long totalSize = -1;
    private long doneSize;
    private int reportedPermille = -1;

    protected BaseArchiveWriter(ProgressRange progress, Config config, Log log, boolean bufferedInput) {
        this.progress = progress;
        this.config = config;
        this.log = log;
        this.bufferedInput = bufferedInput;
    }

    /**
     * Selects the digest kept per entry, e.g. "MD5" or "SHA-256"; null or empty keeps none.
     */
    public void configure(@Nullable String digestAlgorithm) throws IOException {
        if (digestAlgorithm == null || digestAlgorithm.isEmpty()) {
            digest = null;
        } else {
            try {
                digest = MessageDigest.getInstance(digestAlgorithm);
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }
    }

    @Override
    public boolean addEntry(ArchiveEntry entry) throws IOException, InterruptedException {
        checkCanceled();
        if (!paths.add(normalize(entry.getPath()))) {
            return false;
        }
        File file = entry.getFile();
        if (processor != null && entry instanceof FileEntry && file != null) {
            processor.process((FileEntry) entry, file);
        }
        entries.add(entry);
        totalSize = -1;
        return true;
    }

    private static String normalize(String path) {
        String result = path.replace('\\', '/');
        while (result.endsWith("/") && result.length() > 1) {
            result = result.substring(0, result.length() - 1);
        }
        return result.startsWith("./") ? result.substring(2) : result;
    }

    protected List<ArchiveEntry> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    /**
     * Total length of the regular files added so far.
     */
    public long getUncompressedSize() {
        long size = 0;
        for (ArchiveEntry entry : entries) {
            File file = entry.getFile();
            if (entry instanceof FileEntry && file != null && file.isFile()) {
                size += file.length();
            }
        }
        return size;
    }

    public void setProgress(ProgressRange progress) {
        this.progress = progress;
    }

    protected ProgressRange getProgress() {
        return progress;
    }

    protected Config getConfig() {
        return config;
    }

    protected Log getLog() {
        return log;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    protected long getTimestamp() {
        return timestamp;
    }

    @Override
    @Nullable
    public Processor getProcessor() {
        return processor;
    }

    @Override
    public void setProcessor(@Nullable Processor processor) {
        this.processor = processor;
    }

    protected long getModificationTime(File file) {
        return timestamp > 0 ? timestamp : file.lastModified();
    }

    protected void verbose(String message) {
        log.verbose(message);
    }

    protected void checkCanceled() throws ArchiveCanceledException {
        if (config.isCanceled()) {
            throw new ArchiveCanceledException();
        }
    }

    /**
     * Counts copied bytes against the size of all added files and reports the share to the log.
     * Also the point where a cancel request stops the writer.
     */
    protected void addProgress(long bytes) throws InterruptedException {
        checkCanceled();
        if (totalSize < 0) {
            totalSize = getUncompressedSize();
        }
        doneSize += bytes;
        float fraction = totalSize > 0 ? Math.min(1f, (float) doneSize / totalSize) : 1f;
        int permille = (int) (fraction * 1000);
        if (permille != reportedPermille) {
            reportedPermille = permille;
            log.setProgress(null, progress.scale(fraction));
        }
    }

    /**
     * Wraps the data of one entry so that it passes through the configured digest, which is reset
     * first.
     */
    protected InputStream wrapInput(InputStream in) {
        InputStream result = bufferedInput ? new BufferedInputStream(in, BUFFER_SIZE) : in;
        if (digest != null) {
            digest.reset();
            result = new DigestInputStream(result, digest);
        }
        return result;
    }

    /**
     * Called once the data of an entry has gone through wrapInput. This default drops the digest;
     * writers that keep digests per entry override it.
     */
    protected void recordDigest(FileEntry fileEntry) {
        if (digest != null) {
            digest.reset();
        }
    }

    /**
     * Copies the data of a file entry with progress and digest.
     */
    protected void copyEntryData(FileEntry entry, File file, OutputStream out) throws IOException, InterruptedException {
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream in = wrapInput(new FileInputStream(file))) {
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                addProgress(count);
            }
        }
        recordDigest(entry);
    }

    protected static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }
}

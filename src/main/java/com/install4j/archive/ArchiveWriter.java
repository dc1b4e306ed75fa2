package com.install4j.archive;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Writes entries into one archive or image. Entries are collected by addEntry and the output is
 * complete only after finish, which also closes the output stream.
 */
public interface ArchiveWriter {

    /**
     * Adds an entry. Returns false if an entry with the same path was already added; the new one
     * is then dropped.
     */
    boolean addEntry(ArchiveEntry entry) throws IOException, InterruptedException;

    void finish() throws IOException, InterruptedException;

    /**
     * Modification time in milliseconds for all entries; 0 or less uses each file's own time.
     */
    void setTimestamp(long timestamp);

    @Nullable
    Processor getProcessor();

    /**
     * Sets the processor that sees each file entry when it is added; null for none.
     */
    void setProcessor(@Nullable Processor processor);

    /**
     * The build that owns the writer.
     */
    interface Config {
        boolean isCanceled();
    }

    /**
     * Receives the writer's log lines and its overall progress (0 to 1).
     */
    interface Log {
        void verbose(String message);

        void setProgress(@Nullable String message, float progress);
    }

    /**
     * Sees every file entry as it is added and may point it at another file, e.g. a signed copy.
     * originalFile is the file the entry had when it was passed to addEntry.
     */
    interface Processor {
        void process(FileEntry entry, File originalFile) throws IOException;
    }
}

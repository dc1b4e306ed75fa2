package com.install4j.archive;

/**
 * Thrown by a writer when its {@link ArchiveWriter.Config} reports that the build was canceled.
 */
public class ArchiveCanceledException extends InterruptedException {

    public ArchiveCanceledException() {
        super("archive creation canceled");
    }
}

package com.install4j.runtime.installer.config.update;

import org.jetbrains.annotations.Nullable;

/**
 * One media file of an update descriptor: the file that installs the new version and its
 * checksums.
 */
public class UpdateDescriptorEntryImpl {
    private final String newMediaFileId;
    private final String fileName;
    private final String newVersion;
    private final long fileSize;
    @Nullable
    private final String md5Sum;
    @Nullable
    private final String sha256Sum;

    public UpdateDescriptorEntryImpl(String newMediaFileId, String fileName, String newVersion, long fileSize, @Nullable String md5Sum, @Nullable String sha256Sum) {
        this.newMediaFileId = newMediaFileId;
        this.fileName = fileName;
        this.newVersion = newVersion;
        this.fileSize = fileSize;
        this.md5Sum = md5Sum;
        this.sha256Sum = sha256Sum;
    }

    /**
     * The ID of the media file in the project that produced the file.
     */
    public String getNewMediaFileId() {
        return newMediaFileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public long getFileSize() {
        return fileSize;
    }

    @Nullable
    public String getMd5Sum() {
        return md5Sum;
    }

    @Nullable
    public String getSha256Sum() {
        return sha256Sum;
    }
}

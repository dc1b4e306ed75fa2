package com.install4j.archive;

/**
 * A symbolic link; it has no file on disk, only its target text.
 */
public class SymlinkEntry extends ArchiveEntry {
    private final String linkTarget;

    public SymlinkEntry(String path, int mode, String linkTarget) {
        super(path, mode, null);
        this.linkTarget = linkTarget;
    }

    public String getLinkTarget() {
        return linkTarget;
    }
}

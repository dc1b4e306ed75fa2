package com.install4j.archive;

import java.io.File;

/**
 * A regular file or, when the file is a directory, a directory entry.
 */
public class FileEntry extends ArchiveEntry {

    public FileEntry(String path, int mode, File file) {
        super(path, mode, file);
    }
}

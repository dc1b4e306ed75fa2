package com.melmedor.config.classpath.entries;

import com.melmedor.config.ConfigRoot;

/**
 * A directory of classes on a class or module path. It shares the fail-on-error flag of archives.
 */
public class DirectoryEntry extends ArchiveEntry {

    public DirectoryEntry(ConfigRoot root) {
        this(root, "directory");
    }

    protected DirectoryEntry(ConfigRoot root, String elementName) {
        super(root, elementName);
    }
}

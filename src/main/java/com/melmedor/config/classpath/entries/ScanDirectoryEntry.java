package com.melmedor.config.classpath.entries;

import com.melmedor.config.ConfigRoot;

/**
 * A directory whose JAR and ZIP files (not those of its subdirectories) all go on the class path.
 */
public class ScanDirectoryEntry extends DirectoryEntry {

    public ScanDirectoryEntry(ConfigRoot root) {
        super(root, "scanDirectory");
    }
}

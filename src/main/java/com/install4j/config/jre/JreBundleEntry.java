package com.install4j.config.jre;

import java.io.File;

/**
 * A JRE bundle file offered for selection, shown by its file name.
 */
public class JreBundleEntry {
    private final File file;

    public JreBundleEntry(File file) {
        this.file = file;
    }

    /**
     * The file name, which is what media files store for a bundle from the store.
     */
    public String getName() {
        return file.getName();
    }

    public File getFile() {
        return file;
    }

    @Override
    public String toString() {
        return getName();
    }
}

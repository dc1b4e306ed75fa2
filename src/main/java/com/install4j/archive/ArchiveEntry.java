package com.install4j.archive;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * One entry of an archive: its path inside the archive, its Unix mode and, for files and
 * directories, the file on disk that supplies it.
 */
public abstract class ArchiveEntry {
    private final String path;
    private final int mode;
    @Nullable
    private File file;

    protected ArchiveEntry(String path, int mode, @Nullable File file) {
        this.path = path;
        this.mode = mode;
        this.file = file;
    }

    public String getPath() {
        return path;
    }

    public int getMode() {
        return mode;
    }

    @Nullable
    public File getFile() {
        return file;
    }

    /**
     * Points the entry at another file, e.g. a signed copy of the original.
     */
    public void setFile(@Nullable File file) {
        this.file = file;
    }

    /**
     * The last segment of the path, so "lib/a.jar" and "lib/ext/" give "a.jar" and "ext".
     */
    public String getFileName() {
        String name = path;
        while (name.length() > 1 && (name.endsWith("/") || name.endsWith("\\"))) {
            name = name.substring(0, name.length() - 1);
        }
        return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    }

    @Override
    public String toString() {
        return path;
    }
}

package com.install4j.jdkdownload.launcher;

import com.install4j.build.common.ResourceTree;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * A resource tree as the installer media name it; all its entries are file sets.
 */
public class FileSet extends ResourceTree {
    private FileSet(String name, @Nullable ResourceTree parent, @Nullable File file, boolean directory, int mode) {
        super(name, parent, file, directory, mode);
    }

    /**
     * An empty tree.
     */
    public static FileSet create() {
        return new FileSet("", null, null, true, EXECUTABLE_MODE);
    }

    @Override
    public FileSet getDirectory(String path) {
        return (FileSet) super.getDirectory(path);
    }

    @Override
    protected ResourceTree newNode(String name, @Nullable File file, boolean directory, int mode) {
        return new FileSet(name, this, file, directory, mode);
    }
}

package com.melmedor.util;

import com.melmedor.config.ConfigItem;

import java.io.File;

/**
 * Turns paths as stored in a config into files.
 */
public final class PathResolver {

    private PathResolver() {
    }

    /**
     * An absolute path is taken as it is; a relative one is taken relative to the reference
     * directory, or to the working directory when there is none.
     */
    public static File resolve(String path, File referenceDirectory) {
        File file = new File(path);
        if (file.isAbsolute()) {
            return file;
        }
        return referenceDirectory != null ? new File(referenceDirectory, path) : file.getAbsoluteFile();
    }

    /**
     * Resolves path against the directory that the item's relative paths are relative to.
     */
    public static File resolve(String path, ConfigItem item) {
        return resolve(path, item.getReferenceFile());
    }
}

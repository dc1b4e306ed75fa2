package com.melmedor.util;

import com.melmedor.config.ConfigRoot;

import java.io.File;

/**
 * Paths as they are stored in a config: they may contain variables and may be relative to the
 * directory of the project.
 */
public class PathUtil {

    private PathUtil() {
    }

    /**
     * Whether the stored path names an existing file or directory once its variables are replaced
     * and a relative path is resolved against the base directory of the config.
     */
    public static boolean exists(String path, ConfigRoot configRoot) {
        if (path == null || path.trim().isEmpty()) {
            return false;
        }
        File file = new File(configRoot.replaceVariables(path.trim()));
        if (!file.isAbsolute() && configRoot.getBaseDirectory() != null) {
            file = new File(configRoot.getBaseDirectory(), file.getPath());
        }
        return file.exists();
    }
}

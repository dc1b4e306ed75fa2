package com.melmedor.build;

import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;
import com.install4j.config.media.macos.MacMediaFileConfig;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Turns a path entered in a project into a file of the build machine: variables are replaced and
 * a relative path is taken relative to the project's directory.
 */
public final class FileResolver {
    private FileResolver() {
    }

    /**
     * @param owner the bean or project the path belongs to; a bean is resolved through its
     *              project, anything else through the current directory
     */
    public static File resolveFile(String path, @Nullable Object owner) {
        ConfigRoot root = null;
        if (owner instanceof ConfigRoot) {
            root = (ConfigRoot) owner;
        } else if (owner instanceof ConfigBean) {
            root = ((ConfigBean) owner).getProjectContext();
        } else if (owner instanceof MacMediaFileConfig) {
            root = ((MacMediaFileConfig) owner).getProjectContext();
        }
        String resolved = root != null ? root.replaceVariables(path.trim()) : path.trim();
        File file = new File(resolved);
        if (!file.isAbsolute() && root != null && root.getBaseDirectory() != null) {
            file = new File(root.getBaseDirectory(), resolved);
        }
        return file.getAbsoluteFile();
    }

    /**
     * The same as resolveFile, under the name the installer media use.
     */
    public static File resolve(String path, @Nullable Object owner) {
        return resolveFile(path, owner);
    }
}

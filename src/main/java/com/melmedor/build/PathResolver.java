package com.melmedor.build;

import com.install4j.config.Project;

import java.io.File;

/**
 * Resolves paths written in a project.
 */
public final class PathResolver {
    private PathResolver() {
    }

    /**
     * Replaces the variables in path and makes it absolute against the project file's directory;
     * "~/" at the start stands for the user's home directory.
     */
    public static File resolve(String path, Project project) {
        String resolved = project.replaceVariables(path.trim());
        if (resolved.equals("~") || resolved.startsWith("~/") || resolved.startsWith("~" + File.separator)) {
            return new File(System.getProperty("user.home"), resolved.substring(1)).getAbsoluteFile();
        }
        File file = new File(resolved);
        if (file.isAbsolute()) {
            return file;
        }
        File base = project.getBaseDirectory();
        return base != null ? new File(base, resolved).getAbsoluteFile() : file.getAbsoluteFile();
    }
}

package com.melmedor.launcher;

import com.install4j.config.Project;

import java.io.File;

/**
 * Files whose contents are inserted into project values.
 */
public final class FileContents {
    private FileContents() {
    }

    /**
     * A relative name is taken relative to the project file's directory.
     */
    public static File resolveFile(String name, Project project) {
        File file = new File(name);
        if (file.isAbsolute()) {
            return file;
        }
        File base = project.getBaseDirectory();
        return base != null ? new File(base, name) : file.getAbsoluteFile();
    }
}

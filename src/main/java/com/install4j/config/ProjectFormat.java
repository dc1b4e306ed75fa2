package com.install4j.config;

import com.melmedor.config.ConfigBean;
import com.melmedor.config.format.ConfigFormat;

import java.io.File;

/**
 * The format of project files. Besides reading and writing the registered parts, it re-anchors
 * their relative paths when the project is saved to another location.
 */
public class ProjectFormat extends ConfigFormat {
    /**
     * file is the new location; base is the old one, or null if the project had none.
     */
    public void adjustPaths(File file, File base) {
        for (ConfigBean part : getParts()) {
            part.replaceFileRoots(file, base);
        }
    }
}

package com.install4j;

import java.io.File;

/**
 * The JRE a media file bundles: a JRE directory or a JRE bundle (.tar.gz).
 */
public class JreSettings {
    private final File directory;

    public JreSettings(File directory) {
        this.directory = directory;
    }

    public File getDirectory() {
        return directory;
    }
}

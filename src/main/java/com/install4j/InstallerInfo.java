package com.install4j;

import com.install4j.jdk.JdkHomeKt;

import java.io.File;

/**
 * A JRE bundle a media file ships: its file and the platform it is for.
 */
public class InstallerInfo {
    private final File file;

    public InstallerInfo(File file) {
        this.file = file;
    }

    /**
     * The bundle's .tar.gz file or JRE directory.
     */
    public File getFile() {
        return file;
    }

    /**
     * The platform of the JRE, e.g. "macos-amd64".
     */
    public String getId() {
        return JdkHomeKt.platformOfJreBundle(file);
    }
}

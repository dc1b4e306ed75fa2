package com.install4j;

import com.install4j.jdk.JdkHomeKt;

import java.io.File;

/**
 * A JRE bundle that a media file includes: a .tar.gz file or a JRE directory.
 */
public class JreBundle {
    private final File file;

    public JreBundle(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * The Java version of the JRE, e.g. "11.0.2".
     */
    public String getVersion() {
        return JdkHomeKt.versionOfJreBundle(file);
    }

    /**
     * The architecture of the JRE, e.g. "amd64": the part of its platform after the operating
     * system.
     */
    public String getArch() {
        String platform = JdkHomeKt.platformOfJreBundle(file);
        int dash = platform.indexOf('-');
        return dash >= 0 ? platform.substring(dash + 1) : platform;
    }
}

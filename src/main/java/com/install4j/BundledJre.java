package com.install4j;

import com.install4j.jdk.JdkHomeKt;

import java.io.File;

/**
 * The JRE bundle a media file includes, as the macOS media builders see it.
 */
public class BundledJre extends InstallerInfo {
    public BundledJre(File file) {
        super(file);
    }

    /**
     * The Java version of the JRE, e.g. "11.0.2".
     */
    public String getVersion() {
        return JdkHomeKt.versionOfJreBundle(getFile());
    }
}

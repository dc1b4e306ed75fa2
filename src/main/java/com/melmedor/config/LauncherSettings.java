package com.melmedor.config;

import org.jetbrains.annotations.Nullable;

/**
 * Launch settings of a macOS launcher that the project's launcher leaves open: the Java version
 * it requires.
 */
public class LauncherSettings {
    @Nullable
    private String jreVersion;

    /**
     * The required Java version, e.g. "11.0.2"; null for the project's minimum version.
     */
    @Nullable
    public String getJreVersion() {
        return jreVersion;
    }

    public void setJreVersion(@Nullable String jreVersion) {
        this.jreVersion = jreVersion == null || jreVersion.trim().isEmpty() ? null : jreVersion.trim();
    }
}

package com.melmedor;

import java.io.File;

/**
 * The running program, seen from framework code that is shared between products.
 */
public abstract class AbstractApplication {
    private static File settingsDirectoryOverride;

    /**
     * Makes the per-user settings live in the given directory instead of the user's home, for
     * example when the program's parts run inside an installer.
     */
    public static void setSettingsDirectoryOverride(File directory) {
        settingsDirectoryOverride = directory;
    }

    /**
     * The directory set by {@link #setSettingsDirectoryOverride(File)}, or null.
     */
    public static File getSettingsDirectoryOverride() {
        return settingsDirectoryOverride;
    }

    /**
     * The product name, for example in headers of files the program writes.
     */
    public abstract String getProductName();
}

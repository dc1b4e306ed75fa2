package com.welneria.internal.util;

/**
 * Properties of the running system.
 */
public final class SystemInfo {
    /**
     * The architecture this JVM runs on, as in the os.arch property ("amd64", "aarch64", ...).
     */
    public static final String osArch = System.getProperty("os.arch", "");

    private SystemInfo() {
    }
}

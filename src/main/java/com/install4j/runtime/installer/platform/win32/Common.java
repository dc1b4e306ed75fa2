package com.install4j.runtime.installer.platform.win32;

/**
 * Names of the native libraries the installer runtime loads, shared by all platforms' media
 * builders.
 */
public final class Common {
    private static final String[] MAC_ARCHITECTURES = {"x86_64", "arm64"};

    private Common() {
    }

    /**
     * The file name of the macOS runtime library for the architecture with the given index: 0
     * for x86_64, 1 for arm64.
     */
    public static String getMacLibraryFilename(int index) {
        return "libi4jruntime_" + MAC_ARCHITECTURES[index] + ".dylib";
    }
}

package com.install4j.jdkdownload;

import com.install4j.api.Util;

/**
 * What a build produces.
 */
public enum BuildType {
    /**
     * Builds the media files into the output directory.
     */
    REGULAR,
    /**
     * Builds the media files but does not copy them to the output directory.
     */
    DRY_RUN,
    /**
     * Updates an existing media file with all changes except for files, for testing the
     * installer.
     */
    TEST_INSTALLER;

    /**
     * The platform the build runs on: "windows", "macos" or "unix".
     */
    public static String getHostPlatform() {
        if (Util.isWindows()) {
            return "windows";
        } else if (Util.isMacOS()) {
            return "macos";
        } else {
            return "unix";
        }
    }
}

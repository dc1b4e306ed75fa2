package com.install4j.jdkdownload.launcher;

import com.install4j.config.launcher.LauncherConfig;
import com.install4j.media.components.LauncherFiles;

import java.io.IOException;

/**
 * The run-time files of launchers, as {@link LauncherFiles} lists them, under the name the
 * installer media use.
 */
public final class LauncherRuntimeFiles {
    private LauncherRuntimeFiles() {
    }

    /**
     * Passes the files the launcher needs at run time, with their paths relative to
     * ".install4j", to consumer; on macOS without the icon, which is in the bundle.
     */
    public static void collect(LauncherConfig launcher, boolean macos, LauncherFiles.FileConsumer consumer) throws IOException {
        LauncherFiles.forEachFile(launcher, macos, consumer);
    }
}

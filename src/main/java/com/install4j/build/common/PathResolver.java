package com.install4j.build.common;

import com.install4j.config.launcher.LauncherConfig;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.media.components.LauncherFiles;
import com.melmedor.launcher.ExecutableSettings;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Where the files of a launcher go in a media file's tree.
 */
public final class PathResolver {
    private PathResolver() {
    }

    /**
     * The launcher's directory relative to the installation, with '/' separators and without a
     * trailing one; "" for the installation directory itself.
     */
    public static String getLauncherDirectoryPath(LauncherConfig launcherConfig) {
        String directory = launcherConfig.getMelmeDorConfig().getExecutable().getDirectory(true).replace('\\', '/');
        while (directory.startsWith("/")) {
            directory = directory.substring(1);
        }
        while (directory.endsWith("/")) {
            directory = directory.substring(0, directory.length() - 1);
        }
        return directory;
    }

    /**
     * The launcher's executable relative to the installation, e.g. "bin/myapp".
     */
    public static String getLauncherFileName(LauncherConfig launcherConfig, @Nullable BuildContext context) {
        String directory = getLauncherDirectoryPath(launcherConfig);
        String fileName = launcherConfig.getMelmeDorConfig().getExecutable().getFileName(true);
        return directory.isEmpty() ? fileName : directory + "/" + fileName;
    }

    /**
     * The launcher's directory in targetDir, created where missing.
     */
    public static ResourceTree getLauncherDirectory(LauncherConfig launcherConfig, @Nullable BuildContext context, ResourceTree targetDir) {
        return targetDir.getDirectory(getLauncherDirectoryPath(launcherConfig));
    }

    /**
     * Whether the launcher's macOS bundle is named after its display name rather than its
     * executable.
     */
    public static boolean hasBundleName(LauncherConfig launcherConfig) {
        ExecutableSettings executable = launcherConfig.getMelmeDorConfig().getExecutable();
        return !launcherConfig.getName(true).equals(executable.getName(true));
    }

    /**
     * The name of the launcher's macOS bundle without ".app".
     */
    public static String getBundleName(LauncherConfig launcherConfig) {
        return hasBundleName(launcherConfig) ? launcherConfig.getName(true) : launcherConfig.getMelmeDorConfig().getExecutable().getFileName(true);
    }

    /**
     * The path of the launcher's macOS bundle relative to the installation, e.g. "bin/My
     * App.app".
     */
    public static String getBundlePath(LauncherConfig launcherConfig) {
        String directory = getLauncherDirectoryPath(launcherConfig);
        String bundle = getBundleName(launcherConfig) + ".app";
        return directory.isEmpty() ? bundle : directory + "/" + bundle;
    }

    /**
     * Passes the files the launcher needs at run time, with their paths relative to the
     * ".install4j" directory, to consumer; on macOS without the icon, which is in the bundle.
     */
    public static void addUninstallerFiles(LauncherConfig launcherConfig, boolean macos, LauncherFiles.FileConsumer consumer) throws IOException {
        LauncherFiles.forEachFile(launcherConfig, macos, consumer);
    }
}

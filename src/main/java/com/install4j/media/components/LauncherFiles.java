package com.install4j.media.components;

import com.install4j.config.launcher.LauncherConfig;

import java.io.File;
import java.io.IOException;

/**
 * The files a launcher needs at run time besides its executable, with their paths relative to
 * the ".install4j" directory of the installation.
 */
public final class LauncherFiles {
    private LauncherFiles() {
    }

    /**
     * Passes the splash image and, unless on macOS, where the icon is part of the application
     * bundle, the PNG icon of the project's launcher to consumer.
     */
    public static void forEachFile(LauncherConfig launcher, boolean macos, FileConsumer consumer) throws IOException {
        forEachFile(launcher.getMelmeDorConfig(), !macos, consumer);
    }

    /**
     * Passes the splash image of an enabled startup screen and, with includeIcon, the PNG icon of
     * the launcher to consumer. Files that do not exist are left out.
     */
    public static void forEachFile(com.melmedor.launcher.LauncherConfig launcher, boolean includeIcon, FileConsumer consumer) throws IOException {
        String name = launcher.getExecutable().getName(true);
        if (launcher.getStartupSettings().isEnabled()) {
            File splash = new File(launcher.getStartupSettings().getSplashImage(true));
            if (splash.isFile()) {
                consumer.accept(name + "_splash" + extension(splash), splash);
            }
        }
        if (includeIcon && launcher.getExecutable().isIconEnabled()) {
            File icon = new File(launcher.getExecutable().getIconFile(true));
            if (icon.isFile()) {
                consumer.accept(name + extension(icon), icon);
            }
        }
    }

    private static String extension(File file) {
        String fileName = file.getName();
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 ? fileName.substring(dot) : "";
    }

    public interface FileConsumer {
        void accept(String relativePath, File file) throws IOException;
    }
}

package com.install4j.api;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Operating system checks and desktop helpers.
 */
public final class Util {
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private Util() {
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    /**
     * True on 64-bit Windows, also when this JVM is a 32-bit process there.
     */
    public static boolean is64BitWindows() {
        if (!isWindows()) {
            return false;
        }
        // A 32-bit process on 64-bit Windows sees the real architecture in PROCESSOR_ARCHITEW6432.
        return System.getProperty("os.arch", "").endsWith("64") || System.getenv("PROCESSOR_ARCHITEW6432") != null;
    }

    public static boolean isMacOS() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }

    public static boolean isSolaris() {
        return OS_NAME.startsWith("sunos") || OS_NAME.startsWith("solaris");
    }

    public static boolean isAix() {
        return OS_NAME.startsWith("aix");
    }

    /**
     * Shows a file or directory in the system file manager: selected in Finder or Explorer, otherwise
     * by opening the directory that contains it.
     */
    public static void showPath(String path) {
        File file = new File(path).getAbsoluteFile();
        try {
            if (isMacOS()) {
                new ProcessBuilder("open", "-R", file.getPath()).start();
            } else if (isWindows()) {
                new ProcessBuilder("explorer", "/select," + file.getPath()).start();
            } else {
                File dir = file.isDirectory() ? file : file.getParentFile();
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                    Desktop.getDesktop().open(dir);
                } else {
                    new ProcessBuilder("xdg-open", dir.getPath()).start();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

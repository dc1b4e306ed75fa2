package com.install4j.runtime.installer.helper;

/**
 * Names of menu entries.
 */
public final class MenuHelper {
    private MenuHelper() {
    }

    /**
     * The name of a desktop entry file without ".desktop". xdg-desktop-menu wants a vendor prefix
     * ending in '-'; the prefix includes a hash of the installation directory, so installations
     * in different directories do not replace each other's entries.
     */
    public static String getRelativeDesktopFileName(String installDirectory, String launcherName) {
        String hash = Integer.toHexString(installDirectory.hashCode());
        return "install4j_" + hash + "-" + launcherName.replaceAll("[^A-Za-z0-9._]", "_");
    }
}

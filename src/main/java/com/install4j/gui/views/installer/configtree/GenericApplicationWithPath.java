package com.install4j.gui.views.installer.configtree;

/**
 * Adds the executable's name and directory to the generic application properties. The installer
 * and custom application beans extend it.
 */
public class GenericApplicationWithPath extends GenericApplication {
    private String executableName = "";
    private String executableDirectory = "";

    public String getExecutableName() {
        return executableName;
    }

    public void setExecutableName(String executableName) {
        this.executableName = executableName;
    }

    /**
     * Relative to the installation directory; empty means the installation directory itself.
     */
    public String getExecutableDirectory() {
        return executableDirectory;
    }

    public void setExecutableDirectory(String executableDirectory) {
        this.executableDirectory = executableDirectory;
    }

    /**
     * The executable directory as used in the media: trimmed and with forward slashes.
     */
    public String getUsedExecutableDirectory() {
        return executableDirectory.trim().replace('\\', '/');
    }
}

package com.install4j.config.files;

import com.install4j.api.context.OverwriteMode;

/**
 * A file of the distribution tree with the options it is installed with.
 */
public class FileSetEntry {
    private final String path;
    private OverwriteMode overwriteMode;
    private String mode = "644";
    private boolean executable;
    private boolean launcher;

    /**
     * path is the file's path in the distribution tree.
     */
    public FileSetEntry(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * Null for the installer's default.
     */
    public OverwriteMode getOverwriteMode() {
        return overwriteMode;
    }

    public void setOverwriteMode(OverwriteMode overwriteMode) {
        this.overwriteMode = overwriteMode;
    }

    /**
     * The Unix file mode in octal, for example "755".
     */
    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public boolean isExecutable() {
        return executable;
    }

    public void setExecutable(boolean executable) {
        this.executable = executable;
    }

    /**
     * Whether the file is a generated launcher.
     */
    public boolean isLauncher() {
        return launcher;
    }

    public void setLauncher(boolean launcher) {
        this.launcher = launcher;
    }
}

package com.melmedor.config;

/**
 * A generated executable: its path relative to the installation (or absolute) and the
 * architecture it is made for.
 */
public class ExecutableFile {
    private final String path;
    private final ArchitectureBean architectureBean;

    public ExecutableFile(String path, ArchitectureBean architectureBean) {
        this.path = path;
        this.architectureBean = architectureBean;
    }

    public String getPath() {
        return path;
    }

    public ArchitectureBean getArchitectureBean() {
        return architectureBean;
    }
}

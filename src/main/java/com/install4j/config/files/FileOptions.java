package com.install4j.config.files;

import com.install4j.api.context.OverwriteMode;
import com.install4j.api.context.UninstallMode;
import com.install4j.config.Project;

/**
 * How an installed file is treated: whether it replaces an existing file and whether uninstalling
 * removes it. Packages register files that are never overwritten as configuration files.
 */
public class FileOptions {
    private final Project project;
    private final OverwriteMode overwriteMode;
    private final UninstallMode uninstallMode;

    public FileOptions(Project project, OverwriteMode overwriteMode, UninstallMode uninstallMode) {
        this.project = project;
        this.overwriteMode = overwriteMode;
        this.uninstallMode = uninstallMode;
    }

    /**
     * The project the file belongs to.
     */
    public Project getProject() {
        return project;
    }

    public OverwriteMode getOverwriteMode() {
        return overwriteMode;
    }

    public UninstallMode getUninstallMode() {
        return uninstallMode;
    }

    /**
     * A file that is never overwritten keeps the user's changes, like a configuration file.
     */
    public boolean isConfigFile() {
        return overwriteMode == OverwriteMode.NEVER;
    }
}

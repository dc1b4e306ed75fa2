package com.melmedor.config;

/**
 * The settings of a project as they are in effect for one use of it, for example one build with
 * its own variable overrides.
 */
public abstract class AbstractProjectSettings {
    private final AbstractProject project;

    protected AbstractProjectSettings(AbstractProject project) {
        this.project = project;
    }

    public AbstractProject getProject() {
        return project;
    }

    /**
     * Returns text with all variables replaced by the values in effect for these settings.
     */
    public abstract String replaceVariables(String text);
}

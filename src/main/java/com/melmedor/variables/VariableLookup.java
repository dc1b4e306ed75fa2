package com.melmedor.variables;

import com.install4j.config.Project;

/**
 * Looks up the compiler variables of a project by name, as the build reads its extension
 * settings from them.
 */
public class VariableLookup {
    private final Project project;

    public VariableLookup(Project project) {
        this.project = project;
    }

    /**
     * Whether the project, a merged project or an override defines the variable.
     */
    public boolean contains(String name) {
        return project.getVariableResolver().isVariableDefined(name);
    }

    /**
     * The resolved value of the variable; description names the value in the error message.
     */
    public String resolve(String description, String name) throws ConfigException {
        try {
            return project.getVariableResolver().getVariableValue(description, name);
        } catch (RuntimeException e) {
            throw new ConfigException("The " + description + " could not be resolved: " + e.getMessage(), e);
        }
    }
}

package com.install4j.config;

import com.install4j.config.variables.VariableValue;
import com.install4j.jrebundle.BundleProcessor;
import com.melmedor.config.AbstractProjectSettings;
import com.melmedor.core.ProcessingException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of a project as in effect for one thread, normally one build: the project's
 * stored settings plus variable overrides, with a variable resolver of its own. Copies share the
 * project's stored settings.
 */
public class ProjectSettings extends AbstractProjectSettings {
    private final ProjectConfig project;
    /**
     * Overrides by media file ID; the null key holds overrides for all media files.
     */
    private Map<String, Map<String, VariableValue>> overrides;
    private VariableResolver variableResolver;

    public ProjectSettings(ProjectConfig project) {
        super(project);
        this.project = project;
    }

    /**
     * Settings whose variables are resolved by the given resolver.
     */
    public ProjectSettings(ProjectConfig project, VariableResolver variableResolver) {
        this(project);
        this.variableResolver = variableResolver;
    }

    /**
     * A copy with the same overrides and a fresh variable resolver.
     */
    public ProjectSettings(ProjectSettings copy) {
        this(copy.project);
        if (copy.overrides != null) {
            applyOverrides(copy.overrides);
        }
    }

    public void applyOverrides(Map<String, Map<String, VariableValue>> overrides) {
        this.overrides = new HashMap<>(overrides);
        if (variableResolver != null) {
            variableResolver.setOverrides(this.overrides);
        }
    }

    /**
     * Null if no overrides were applied.
     */
    public Map<String, Map<String, VariableValue>> getOverrides() {
        return overrides;
    }

    public VariableResolver getVariableResolver() {
        if (variableResolver == null) {
            variableResolver = new VariableResolver(project);
            if (overrides != null) {
                variableResolver.setOverrides(overrides);
            }
        }
        return variableResolver;
    }

    /**
     * The project's compiler variables by name. With expand, values are resolved and overrides
     * applied; without, the raw values are returned, with project-wide overrides replacing them.
     */
    public Map<String, String> getVariables(boolean expand) {
        if (expand) {
            return getVariableResolver().getVariableValues(true);
        }
        Map<String, String> variables = new LinkedHashMap<>();
        Map<String, VariableValue> globalOverrides = overrides != null ? overrides.get(null) : null;
        for (VariableValue variable : project.getCompilerVariables().getVariables()) {
            VariableValue override = globalOverrides != null ? globalOverrides.get(variable.getName()) : null;
            variables.put(variable.getName(), (override != null ? override : variable).getValue());
        }
        return variables;
    }

    public void process(BundleProcessor processor) throws ProcessingException {
        processor.process(this);
    }

    @Override
    public String replaceVariables(String text) {
        return getVariableResolver().replaceVariables(text);
    }
}

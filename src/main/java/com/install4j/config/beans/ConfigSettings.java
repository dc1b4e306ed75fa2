package com.install4j.config.beans;

import com.install4j.config.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The installer part of a project: its applications and styles and which style is the default.
 * The project loader fills the lists; editors change them in place.
 */
public class ConfigSettings {
    private static final Map<Project, ConfigSettings> settingsByProject = new WeakHashMap<>();

    private final List<ApplicationConfig> applications = new ArrayList<>();
    private final List<StyleConfig> styles = new ArrayList<>();
    private String defaultStyleId = "";

    /**
     * The settings of the project, created empty on first use.
     */
    public static synchronized ConfigSettings of(Project project) {
        return settingsByProject.computeIfAbsent(project, p -> new ConfigSettings());
    }

    public List<ApplicationConfig> getApplications() {
        return applications;
    }

    public List<StyleConfig> getStyles() {
        return styles;
    }

    /**
     * Empty when no default style has been chosen.
     */
    public String getDefaultStyleId() {
        return defaultStyleId;
    }

    public void setDefaultStyleId(String defaultStyleId) {
        this.defaultStyleId = defaultStyleId;
    }
}

package com.install4j.config;

import com.install4j.config.beans.ApplicationConfig;
import com.install4j.config.beans.ConfigSettings;
import com.install4j.config.options.ProjectRefs;

import org.jdom2.Element;

import java.io.IOException;
import java.util.List;

/**
 * The installer applications of a project with their screens, groups, actions and form
 * components, stored as one "applications" element and held in the project's ConfigSettings. The
 * project's name and its merged projects are reached from here too.
 */
public class ApplicationsSettings extends InstallerSection {
    private static final String ELEMENT = "applications";
    private String name;
    private String configPath;

    public ApplicationsSettings(ProjectConfig project) {
        super(project, ELEMENT, "Applications");
    }

    /**
     * The name set with setName, otherwise the full name of the application.
     */
    public String getName() {
        return name != null ? name : getProject().getInstallerSettings().getFullName(false);
    }

    /**
     * Overrides the displayed name for this session; it is not stored.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The config file given for a command line build, null if none.
     */
    public String getConfigPath() {
        return configPath;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    public ProjectRefs getReferences() {
        return getProject().getIncludes();
    }

    public boolean isModified() {
        return getProject().isModified();
    }

    public boolean isUnmodified() {
        return !isModified();
    }

    /**
     * An application that cannot be read, for example because its bean class is missing, is
     * reported and left out.
     */
    @Override
    public void readXml(Element element) {
        List<ApplicationConfig> applications = ConfigSettings.of(getProject()).getApplications();
        applications.clear();
        Element applicationsElement = element.getChild(ELEMENT);
        if (applicationsElement == null) {
            return;
        }
        BeanConfigXml xml = new BeanConfigXml(getProject());
        for (Element child : applicationsElement.getChildren(BeanConfigXml.CONFIG)) {
            try {
                applications.add((ApplicationConfig) xml.read(child));
            } catch (IOException | RuntimeException e) {
                System.err.println("Cannot read application " + child.getAttributeValue("id") + ": " + e);
            }
        }
    }

    @Override
    public void writeXml(Element element) {
        Element applicationsElement = new Element(ELEMENT);
        BeanConfigXml xml = new BeanConfigXml(getProject());
        for (ApplicationConfig application : ConfigSettings.of(getProject()).getApplications()) {
            try {
                applicationsElement.addContent(xml.write(application));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write application " + application.getId(), e);
            }
        }
        element.addContent(applicationsElement);
    }

    @Override
    protected int getEntryCount() {
        return ConfigSettings.of(getProject()).getApplications().size();
    }
}

/*
 * Wraps a GenericApplication bean as an APPLICATION config whose child configs sit in a list that
 * getBeanConfigs returns as is. Copying gives the copy its own copies of every child config
 * through copyAll.
 */
package com.install4j.config.beans;

import com.install4j.config.Project;
import com.install4j.gui.views.installer.configtree.GenericApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * An installer, uninstaller or custom application with its screens and screen groups.
 */
public class ApplicationConfig extends BeanConfig<GenericApplication> implements ContainerConfig {
    private List<BeanConfig> beanConfigs = new ArrayList<>();

    public ApplicationConfig(Project project, GenericApplication application) {
        super(project, application);
    }

    @Override
    public ConfigType getType() {
        return ConfigType.APPLICATION;
    }

    @Override
    public List<BeanConfig> getBeanConfigs() {
        return beanConfigs;
    }

    /**
     * The given list itself is stored, so later changes to it by the caller show up in this
     * config.
     */
    public void setBeanConfigs(List<BeanConfig> beanConfigs) {
        this.beanConfigs = beanConfigs;
    }

    /**
     * The installer settings of the project this application belongs to.
     */
    public ConfigSettings getConfigSettings() {
        return ConfigSettings.of(getProject());
    }

    @Override
    protected BeanConfig<GenericApplication> createCopy(GenericApplication bean) {
        ApplicationConfig copy = new ApplicationConfig(getProject(), bean);
        copy.beanConfigs = copyAll(beanConfigs);
        return copy;
    }
}

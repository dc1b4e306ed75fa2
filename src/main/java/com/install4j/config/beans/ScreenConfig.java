/*
 * Config of type SCREEN whose children are its form components. They are kept in a list of its
 * own, which getBeanConfigs returns through FormContainerConfig. createCopy wraps the given bean
 * in a new ScreenConfig and sets that copy's list from copyAll of this screen's list.
 */
package com.install4j.config.beans;

import com.install4j.api.screens.Screen;
import com.install4j.config.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of an application. Form screens hold form components.
 */
public class ScreenConfig extends BeanConfig<Screen> implements FormContainerConfig {
    private List<BeanConfig> formComponentConfigs = new ArrayList<>();

    public ScreenConfig(Project project, Screen screen) {
        super(project, screen);
    }

    @Override
    public ConfigType getType() {
        return ConfigType.SCREEN;
    }

    @Override
    public List<BeanConfig> getFormComponentConfigs() {
        return formComponentConfigs;
    }

    @Override
    public void setFormComponentConfigs(List<BeanConfig> formComponentConfigs) {
        // Keeps the given list itself, not a copy.
        this.formComponentConfigs = formComponentConfigs;
    }

    @Override
    protected BeanConfig<Screen> createCopy(Screen bean) {
        ScreenConfig copy = new ScreenConfig(getProject(), bean);
        copy.formComponentConfigs = copyAll(formComponentConfigs);
        return copy;
    }
}

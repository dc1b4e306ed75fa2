/*
 * Config of type STYLE whose form components are kept in its own list and returned by
 * getBeanConfigs through FormContainerConfig. createCopy wraps the given bean in a new
 * StyleConfig.
 */
package com.install4j.config.beans;

import com.install4j.config.Project;
import com.install4j.runtime.beans.styles.FormStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * A style of the project. Its form components make up the frame around the screens.
 */
public class StyleConfig extends BeanConfig<FormStyle> implements FormContainerConfig {
    private List<BeanConfig> formComponentConfigs = new ArrayList<>();

    public StyleConfig(Project project, FormStyle style) {
        super(project, style);
    }

    @Override
    public ConfigType getType() {
        return ConfigType.STYLE;
    }

    @Override
    public List<BeanConfig> getFormComponentConfigs() {
        return formComponentConfigs;
    }

    @Override
    public void setFormComponentConfigs(List<BeanConfig> formComponentConfigs) {
        this.formComponentConfigs = formComponentConfigs;
    }

    @Override
    protected BeanConfig<FormStyle> createCopy(FormStyle bean) {
        StyleConfig copy = new StyleConfig(getProject(), bean);
        // Set directly on the field of the copy; without this step the copy would start with an
        // empty list.
        copy.formComponentConfigs = copyAll(formComponentConfigs);
        return copy;
    }
}

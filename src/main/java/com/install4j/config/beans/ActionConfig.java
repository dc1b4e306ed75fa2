/*
 * Wraps an action bean of any class as an ACTION config; createCopy puts the serialized copy of
 * the bean into a new ActionConfig.
 */
package com.install4j.config.beans;

import com.install4j.config.Project;

/**
 * An action of a screen or application.
 */
public class ActionConfig extends BeanConfig<Object> {

    public ActionConfig(Project project, Object action) {
        super(project, action);
    }

    @Override
    public ConfigType getType() {
        return ConfigType.ACTION;
    }

    @Override
    protected BeanConfig<Object> createCopy(Object bean) {
        return new ActionConfig(getProject(), bean);
    }
}

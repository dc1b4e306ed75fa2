/*
 * Wraps a FormComponent bean as a config of type FORM_COMPONENT; the bean is obtained through
 * getOrInstantiateBean, and createCopy builds a new config around a given bean in the same
 * project.
 */
package com.install4j.config.beans;

import com.install4j.api.formcomponents.FormComponent;
import com.install4j.config.Project;

/**
 * A form component on a form screen or style.
 */
public class FormComponentConfig extends BeanConfig<FormComponent> {

    public FormComponentConfig(Project project, FormComponent formComponent) {
        super(project, formComponent);
    }

    @Override
    public ConfigType getType() {
        return ConfigType.FORM_COMPONENT;
    }

    public FormComponent getFormComponent() {
        return getOrInstantiateBean();
    }

    @Override
    protected BeanConfig<FormComponent> createCopy(FormComponent bean) {
        return new FormComponentConfig(getProject(), bean);
    }
}

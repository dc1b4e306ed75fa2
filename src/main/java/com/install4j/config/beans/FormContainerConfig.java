package com.install4j.config.beans;

import java.util.List;

/**
 * A config whose bean is made of form components, such as a form screen or a form style. Its
 * children are the top-level form components and groups.
 */
public interface FormContainerConfig extends ContainerConfig {
    List<BeanConfig> getFormComponentConfigs();

    void setFormComponentConfigs(List<BeanConfig> formComponentConfigs);

    @Override
    default List<BeanConfig> getBeanConfigs() {
        return getFormComponentConfigs();
    }
}

package com.install4j.config.beans;

import java.util.List;

/**
 * A config that holds child configs.
 */
public interface ContainerConfig {
    /**
     * The live list of children, in display order.
     */
    List<BeanConfig> getBeanConfigs();
}

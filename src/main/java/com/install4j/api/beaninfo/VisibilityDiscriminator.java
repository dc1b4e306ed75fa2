package com.install4j.api.beaninfo;

/**
 * Decides whether a child property is shown. The value is the current value of the parent
 * property, not of the child.
 */
@FunctionalInterface
public interface VisibilityDiscriminator {
    boolean isVisible(Object bean, Object value);
}

package com.install4j.api.beans;

/**
 * A bean that shows a window area of its own, such as a screen or a style, as opposed to beans
 * that are shown inside one.
 */
public interface VisualContainerBean {
}

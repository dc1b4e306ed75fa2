package com.install4j.config.beans;

/**
 * The kinds of beans a group can hold.
 */
public enum BeanType {
    SCREEN,
    ACTION,
    FORM_COMPONENT
}

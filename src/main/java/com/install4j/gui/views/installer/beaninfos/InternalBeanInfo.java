package com.install4j.gui.views.installer.beaninfos;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean info whose bean is used internally only. Such beans are not offered in the bean
 * libraries.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InternalBeanInfo {
}

/*
 * Adapts one JavaBeans property of an object into a JIDE grid Property. The constructor copies the
 * name, description, type, display name and category attribute from the descriptor. getValue and
 * setValue call the descriptor's read and write methods on the wrapped bean by reflection, and
 * failures of those calls come back as IllegalStateException.
 */
package com.install4j.gui.views.installer.configtree;

import com.install4j.api.beaninfo.Install4JPropertyDescriptor;
import com.install4j.api.beaninfo.VisibilityDiscriminator;
import com.jidesoft.grid.Property;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A property sheet row for one property of a bean, described by its property descriptor. Values
 * are read and written through the descriptor's accessor methods.
 */
public class BeanProperty extends Property {
    private final PropertyDescriptor descriptor;
    private final Object bean;

    public BeanProperty(PropertyDescriptor descriptor, Object bean) {
        super(descriptor.getName(), descriptor.getShortDescription(), descriptor.getPropertyType());
        this.descriptor = descriptor;
        this.bean = bean;
        setDisplayName(descriptor.getDisplayName());
        // The category is an optional descriptor attribute, so this is null when the descriptor
        // does not set it.
        setCategory((String) descriptor.getValue(Install4JPropertyDescriptor.ATTRIBUTE_PROPERTY_CATEGORY));
    }

    public PropertyDescriptor getDescriptor() {
        return descriptor;
    }

    public VisibilityDiscriminator getVisibilityDiscriminator() {
        return (VisibilityDiscriminator) descriptor.getValue(Install4JPropertyDescriptor.ATTRIBUTE_VISIBILITY_DISCRIMINATOR);
    }

    public Object getValue() {
        return invoke(descriptor.getReadMethod());
    }

    /**
     * A write method must exist; BeanPropertyTable only creates rows for descriptors that have
     * both accessors.
     */
    public void setValue(Object value) {
        invoke(descriptor.getWriteMethod(), value);
    }

    private Object invoke(Method method, Object... args) {
        try {
            return method.invoke(bean, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // An exception thrown inside the accessor is unwrapped so the cause shows the real
            // failure, and the message adds the property name.
            throw new IllegalStateException("Cannot access property " + descriptor.getName(), e.getCause());
        }
    }
}

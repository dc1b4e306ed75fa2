package com.install4j.api.beaninfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * Property descriptor whose extra settings are kept as named descriptor values, so that code
 * holding only a PropertyDescriptor can read them with getValue.
 */
public class Install4JPropertyDescriptor extends PropertyDescriptor {
    public static final String ATTRIBUTE_CONTEXT = "context";
    public static final String ATTRIBUTE_VARIABLE_VALUE_CLASS = "variableValueClass";
    public static final String ATTRIBUTE_PROPERTY_CATEGORY = "propertyCategory";
    public static final String ATTRIBUTE_PARENT_PROPERTY = "parentProperty";
    public static final String ATTRIBUTE_VISIBILITY_DISCRIMINATOR = "visibilityDiscriminator";

    /**
     * The bean class needs a getter (get or is) and a setter for the property.
     */
    protected Install4JPropertyDescriptor(String propertyName, Class<?> beanClass, String displayName, String description) throws IntrospectionException {
        super(propertyName, beanClass);
        setDisplayName(displayName);
        setShortDescription(description);
    }

    public static Install4JPropertyDescriptor create(String propertyName, Class<?> beanClass, String displayName, String description) {
        try {
            return new Install4JPropertyDescriptor(propertyName, beanClass, displayName, description);
        } catch (IntrospectionException e) {
            throw missingProperty(propertyName, beanClass, e);
        }
    }

    /**
     * The context names the editor used for the value, for example "variableName".
     */
    public static Install4JPropertyDescriptor create(String propertyName, Class<?> beanClass, String displayName, String description, String context) {
        Install4JPropertyDescriptor descriptor = create(propertyName, beanClass, displayName, description);
        descriptor.setValue(ATTRIBUTE_CONTEXT, context);
        return descriptor;
    }

    /**
     * For properties that name an installer variable: the class of the value stored in it.
     */
    public Install4JPropertyDescriptor setVariableValueClass(Class<?> variableValueClass) {
        setValue(ATTRIBUTE_VARIABLE_VALUE_CLASS, variableValueClass);
        return this;
    }

    public void setPropertyCategory(String category) {
        setValue(ATTRIBUTE_PROPERTY_CATEGORY, category);
    }

    public Install4JPropertyDescriptor setParentProperty(String parentPropertyName) {
        setValue(ATTRIBUTE_PARENT_PROPERTY, parentPropertyName);
        return this;
    }

    public Install4JPropertyDescriptor setVisibilityDiscriminator(VisibilityDiscriminator visibilityDiscriminator) {
        setValue(ATTRIBUTE_VISIBILITY_DISCRIMINATOR, visibilityDiscriminator);
        return this;
    }

    /**
     * A bean info that names a property its bean lacks is a programming error, so this is
     * unchecked.
     */
    protected static IllegalArgumentException missingProperty(String propertyName, Class<?> beanClass, IntrospectionException cause) {
        return new IllegalArgumentException("No property \"" + propertyName + "\" in " + beanClass.getName(), cause);
    }
}

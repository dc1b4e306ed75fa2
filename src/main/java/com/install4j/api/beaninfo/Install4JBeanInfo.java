package com.install4j.api.beaninfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the bean infos of installer beans. Subclass constructors add their property descriptors
 * in the order they should be shown; bean infos of subclassed beans extend the bean info of the
 * superclass, so inherited properties come first.
 */
public class Install4JBeanInfo extends SimpleBeanInfo {
    public static final String ATTRIBUTE_ICON_NAME = "iconName";
    public static final String ATTRIBUTE_CATEGORY = "category";
    public static final String ATTRIBUTE_MULTIPLE_INSTANCES_ALLOWED = "multipleInstancesAllowed";
    public static final String ATTRIBUTE_INSTALLED_FILES_REQUIRED = "installedFilesRequired";

    private final Class<?> beanClass;
    private final BeanDescriptor beanDescriptor;
    private final List<PropertyDescriptor> propertyDescriptors = new ArrayList<>();

    /**
     * The category files the bean in the library of addable beans; null puts it at the top level.
     */
    protected Install4JBeanInfo(String displayName, String iconName, String shortDescription, boolean multipleInstancesAllowed,
                                boolean installedFilesRequired, String category, Class<?> beanClass) {
        this.beanClass = beanClass;
        beanDescriptor = new BeanDescriptor(beanClass);
        beanDescriptor.setDisplayName(displayName);
        if (shortDescription != null) {
            beanDescriptor.setShortDescription(shortDescription);
        }
        // Descriptor values cannot be null.
        if (iconName != null) {
            beanDescriptor.setValue(ATTRIBUTE_ICON_NAME, iconName);
        }
        if (category != null) {
            beanDescriptor.setValue(ATTRIBUTE_CATEGORY, category);
        }
        beanDescriptor.setValue(ATTRIBUTE_MULTIPLE_INSTANCES_ALLOWED, multipleInstancesAllowed);
        beanDescriptor.setValue(ATTRIBUTE_INSTALLED_FILES_REQUIRED, installedFilesRequired);
    }

    public Class<?> getBeanClass() {
        return beanClass;
    }

    protected void addPropertyDescriptor(PropertyDescriptor propertyDescriptor) {
        propertyDescriptors.add(propertyDescriptor);
    }

    @Override
    public BeanDescriptor getBeanDescriptor() {
        return beanDescriptor;
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        return propertyDescriptors.toArray(new PropertyDescriptor[0]);
    }
}

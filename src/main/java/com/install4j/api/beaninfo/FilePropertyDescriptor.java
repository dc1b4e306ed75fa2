package com.install4j.api.beaninfo;

import java.beans.IntrospectionException;

/**
 * Descriptor for a file property. The selection mode and the accepted extensions are kept as
 * descriptor values for the file chooser.
 */
public class FilePropertyDescriptor extends Install4JPropertyDescriptor {
    public static final String ATTRIBUTE_SELECTION_MODE = "fileSelectionMode";
    public static final String ATTRIBUTE_EXTENSIONS = "fileExtensions";
    public static final String ATTRIBUTE_EXTENSION_DESCRIPTION = "fileExtensionDescription";

    protected FilePropertyDescriptor(String propertyName, Class<?> beanClass, String displayName, String description) throws IntrospectionException {
        super(propertyName, beanClass, displayName, description);
    }

    /**
     * Extensions are given without the leading dot, e.g. "png".
     */
    public static FilePropertyDescriptor create(String propertyName, Class<?> beanClass, String displayName, String description,
                                                FileSelectionMode selectionMode, String[] extensions, String extensionDescription) {
        FilePropertyDescriptor descriptor;
        try {
            descriptor = new FilePropertyDescriptor(propertyName, beanClass, displayName, description);
        } catch (IntrospectionException e) {
            throw missingProperty(propertyName, beanClass, e);
        }
        descriptor.setValue(ATTRIBUTE_SELECTION_MODE, selectionMode);
        descriptor.setValue(ATTRIBUTE_EXTENSIONS, extensions);
        descriptor.setValue(ATTRIBUTE_EXTENSION_DESCRIPTION, extensionDescription);
        return descriptor;
    }
}

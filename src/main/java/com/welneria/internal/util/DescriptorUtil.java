package com.welneria.internal.util;

import java.beans.FeatureDescriptor;

/**
 * Typed access to the named attributes of bean and property descriptors.
 */
public final class DescriptorUtil {
    private DescriptorUtil() {
    }

    /**
     * The attribute value if it is set and of the given type, otherwise the default.
     */
    public static <T> T getValue(FeatureDescriptor descriptor, String attributeName, T defaultValue, Class<T> type) {
        Object value = descriptor.getValue(attributeName);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    public static String getStringValue(FeatureDescriptor descriptor, String attributeName, String defaultValue) {
        return getValue(descriptor, attributeName, defaultValue, String.class);
    }
}

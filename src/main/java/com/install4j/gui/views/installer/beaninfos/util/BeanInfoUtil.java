package com.install4j.gui.views.installer.beaninfos.util;

import com.install4j.api.beaninfo.Install4JPropertyDescriptor;

public class BeanInfoUtil {
    /**
     * Extensions offered by the file chooser of image properties, without the dot.
     */
    public static final String[] IMAGE_EXTENSIONS = {"png", "gif", "jpg", "jpeg"};

    private BeanInfoUtil() {
    }

    /**
     * Makes the descriptor a child of the named property and returns it, so the call can wrap a
     * create(...) expression.
     */
    public static <T extends Install4JPropertyDescriptor> T withParent(String parentPropertyName, T descriptor) {
        descriptor.setParentProperty(parentPropertyName);
        return descriptor;
    }
}

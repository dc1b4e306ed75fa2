package com.welneria.internal.util;

import org.jdom2.Element;

/**
 * Helpers for JDOM elements.
 */
public final class XmlUtil {
    private XmlUtil() {
    }

    /**
     * Sets the attribute, or removes it when the value is null.
     */
    public static void setAttribute(Element element, String name, String value) {
        if (value == null) {
            element.removeAttribute(name);
        } else {
            element.setAttribute(name, value);
        }
    }
}

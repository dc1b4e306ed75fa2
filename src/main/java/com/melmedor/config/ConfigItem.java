package com.melmedor.config;

import org.jdom2.Element;

import java.io.File;

/**
 * An item of a config tree, such as a class path entry or a message. It writes itself as a child
 * element of the element passed to writeXml and reads itself back from that child element.
 */
public abstract class ConfigItem extends ConfigBean {

    /**
     * A null root is allowed for items used outside a config; they then keep their values as
     * entered.
     */
    protected ConfigItem(ConfigRoot root) {
        super(root);
    }

    /**
     * The value with variables replaced if resolve is set.
     */
    protected String resolveValue(String value, boolean resolve) {
        return resolveText(value, resolve);
    }

    /**
     * The directory that relative paths of this item are relative to; null without a root.
     */
    public File getReferenceFile() {
        return getProjectContext() != null ? getProjectContext().getBaseDirectory() : null;
    }

    protected static String readAttribute(Element element, String name, String defaultValue) {
        return readString(element, name, defaultValue);
    }

    protected static void addChildElement(Element element, Element parentElement) {
        parentElement.addContent(element);
    }

    protected static void writeChildText(Element element, String name, String text) {
        element.addContent(new Element(name).setText(text));
    }

    /**
     * The text of the named child, or defaultValue if there is no such child.
     */
    protected static String readChildText(Element element, String name, String defaultValue) {
        Element child = element.getChild(name);
        return child != null ? child.getText() : defaultValue;
    }
}

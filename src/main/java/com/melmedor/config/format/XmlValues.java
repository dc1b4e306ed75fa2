package com.melmedor.config.format;

import com.welneria.internal.util.XMLEnum;

import org.jdom2.Element;

import java.util.List;
import java.util.Objects;

/**
 * Reading and writing of single values as XML attributes, shared by config beans, projects and
 * settings. A value is written only when it differs from its default, and an absent attribute
 * reads as the given default.
 */
public abstract class XmlValues {
    private static final String LIST_ENTRY = "entry";

    /**
     * Enums are written by their XML value (XMLEnum) or their name, other values by toString.
     */
    protected static void writeAttribute(Element element, String name, Object value, Object defaultValue) {
        if (value != null && !Objects.equals(value, defaultValue)) {
            element.setAttribute(name, toXml(value));
        }
    }

    /**
     * Always written, whatever the value.
     */
    protected static void writeAttribute(Element element, String name, XMLEnum value) {
        element.setAttribute(name, value.getXMLValue());
    }

    protected static void writeBoolean(Element element, String name, boolean value) {
        element.setAttribute(name, String.valueOf(value));
    }

    protected static String readString(Element element, String name, String defaultValue) {
        String value = element.getAttributeValue(name);
        return value != null ? value : defaultValue;
    }

    protected static boolean readBoolean(Element element, String name, boolean defaultValue) {
        String value = element.getAttributeValue(name);
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    /**
     * A value that is not a number reads as the default.
     */
    protected static int readInt(Element element, String name, int defaultValue) {
        String value = element.getAttributeValue(name);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // keep the default
            }
        }
        return defaultValue;
    }

    /**
     * The constant is looked up among the constants of the default's enum, by XML value for an
     * XMLEnum, otherwise by name. An unknown value reads as the default.
     */
    protected static Enum readEnum(Element element, String name, Enum defaultValue) {
        String value = element.getAttributeValue(name);
        if (value == null || defaultValue == null) {
            return defaultValue;
        }
        for (Object constant : defaultValue.getDeclaringClass().getEnumConstants()) {
            if (toXml(constant).equals(value)) {
                return (Enum) constant;
            }
        }
        return defaultValue;
    }

    /**
     * A string list is written as a child element holding one entry element per string, unless it
     * equals the default.
     */
    protected static void writeList(Element element, String name, List<String> values, List<String> defaultValues) {
        if (values.equals(defaultValues)) {
            return;
        }
        Element listElement = new Element(name);
        for (String value : values) {
            listElement.addContent(new Element(LIST_ENTRY).setText(value));
        }
        element.addContent(listElement);
    }

    /**
     * Fills the given list in place. Without the child element the list keeps its content.
     */
    protected static void readList(Element element, String name, List<String> values) {
        Element listElement = element.getChild(name);
        if (listElement != null) {
            values.clear();
            for (Element entry : listElement.getChildren(LIST_ENTRY)) {
                values.add(entry.getText());
            }
        }
    }

    /**
     * Adds child to parent only if it has attributes or content, so empty elements are not written.
     */
    protected static void addChildIfNotEmpty(Element child, Element parent) {
        if (child.hasAttributes() || !child.getContent().isEmpty()) {
            parent.addContent(child);
        }
    }

    protected static String toXml(Object value) {
        if (value instanceof XMLEnum) {
            return ((XMLEnum) value).getXMLValue();
        } else if (value instanceof Enum) {
            return ((Enum) value).name();
        } else {
            return value.toString();
        }
    }
}

/*
 * Names where a media file's bundled JRE comes from; each constant pairs the value stored in
 * project XML with a label for display.
 */
package com.install4j.config.jre;

import com.welneria.internal.util.XMLEnum;

/**
 * Where the JRE bundled with a media file comes from.
 */
public enum JreBundleSource implements XMLEnum {
    NONE("none", "No JRE bundle"),
    PRE_CREATED("preCreated", "Pre-created JRE bundle"),
    GENERATED("generated", "Generated from a JDK");

    private final String xmlValue;
    private final String description;

    JreBundleSource(String xmlValue, String description) {
        this.xmlValue = xmlValue;
        this.description = description;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    @Override
    public Enum[] getXMLEnums() {
        return values();
    }

    /**
     * Lists and combo boxes show the label, not the constant name.
     */
    @Override
    public String toString() {
        return description;
    }
}

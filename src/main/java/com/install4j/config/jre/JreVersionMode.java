package com.install4j.config.jre;

import com.welneria.internal.util.XMLEnum;

/**
 * How the JRE of an installer is chosen: the project's Java version requirements, or a version
 * given for the installer alone.
 */
public enum JreVersionMode implements XMLEnum {
    DEFAULT("default"),
    DYNAMIC("dynamic");

    private final String xmlValue;

    JreVersionMode(String xmlValue) {
        this.xmlValue = xmlValue;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    @Override
    public Enum[] getXMLEnums() {
        return values();
    }
}

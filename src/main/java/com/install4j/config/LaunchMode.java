package com.install4j.config;

import com.welneria.internal.util.XMLEnum;

/**
 * What kind of installer a project produces: a regular installation, or an add-on that installs
 * into an existing installation of another project.
 */
public enum LaunchMode implements XMLEnum {
    REGULAR("regular"),
    ADD_ON("addOn");

    private final String xmlValue;

    LaunchMode(String xmlValue) {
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

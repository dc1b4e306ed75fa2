package com.install4j.config.jre;

import com.welneria.internal.util.XMLEnum;

/**
 * How a bundled JRE reaches the target machine: inside the media file, or downloaded by the
 * installer.
 */
public enum JreBundleType implements XMLEnum {
    STATIC("static", "Statically included in the media file"),
    DYNAMIC("dynamic", "Downloaded by the installer if required");

    private final String xmlValue;
    private final String description;

    JreBundleType(String xmlValue, String description) {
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

    public String getDisplayName() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}

package com.install4j.config.media;

import com.welneria.internal.util.XMLEnum;

/**
 * The bitness a media file's executables and JVM are made for. Windows media choose 32 or 64
 * bit; Unix media accept both unless a 64-bit JRE is required.
 */
public enum Architecture implements XMLEnum {
    ONLY_64("64", "64-bit"),
    ONLY_32("32", "32-bit"),
    BOTH("both", "32-bit or 64-bit");

    private final String xmlValue;
    private final String displayName;

    Architecture(String xmlValue, String displayName) {
        this.xmlValue = xmlValue;
        this.displayName = displayName;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    @Override
    public Enum[] getXMLEnums() {
        return values();
    }

    @Override
    public String toString() {
        return displayName;
    }
}

/*
 * Names the three places an installer's data files can be kept, and pairs each with the XML value
 * that InstallerMedia stores in its dataFileType attribute and the label that toString shows.
 */
package com.install4j.config.media;

import com.welneria.internal.util.XMLEnum;

/**
 * Where an installer keeps the files of the distribution tree.
 */
public enum DataFileType implements XMLEnum {
    INTERNAL("internal", "Included in the media file"),
    EXTERNAL("external", "Placed externally next to the media file"),
    DOWNLOADABLE("downloadable", "Downloaded during the installation");

    private final String xmlValue;
    private final String displayName;

    DataFileType(String xmlValue, String displayName) {
        this.xmlValue = xmlValue;
        this.displayName = displayName;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    @Override
    public Enum[] getXMLEnums() {
        // Hands all constants to callers of the XMLEnum interface.
        return values();
    }

    @Override
    public String toString() {
        return displayName;
    }
}

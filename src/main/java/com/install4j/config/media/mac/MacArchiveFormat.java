package com.install4j.config.media.mac;

import com.welneria.internal.util.XMLEnum;

/**
 * The container of a macOS archive: a disk image or a gzipped tar file.
 */
public enum MacArchiveFormat implements XMLEnum {
    DMG("dmg", "DMG"),
    TGZ("tgz", "TGZ");

    private final String extension;
    private final String displayName;

    MacArchiveFormat(String extension, String displayName) {
        this.extension = extension;
        this.displayName = displayName;
    }

    /**
     * The file name extension, without the dot.
     */
    public String getExtension() {
        return extension;
    }

    @Override
    public String getXMLValue() {
        return extension;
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

package com.install4j.config.media.dmg;

/**
 * An entry at the top level of a macOS disk image, next to the installer or application bundle.
 */
public interface DmgEntry {
    /**
     * The path of the entry in the disk image, which may include folders.
     */
    String getNameInDmg(boolean resolve);

    void setNameInDmg(String nameInDmg);
}

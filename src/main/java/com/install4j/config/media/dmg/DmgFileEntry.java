/*
 * Stores one file for the top level of a disk image: the inherited file location plus the name it
 * gets inside the image. writeXml puts both on one new child element. readXml lets the superclass
 * read the location from that element and then reads the name itself.
 */
package com.install4j.config.media.dmg;

import com.melmedor.config.ConfigRoot;
import com.melmedor.config.entry.FileEntry;

import org.jdom2.Element;

/**
 * A file copied into a disk image; its location is resolved against the project.
 */
public class DmgFileEntry extends FileEntry implements DmgEntry {
    public static final String ELEMENT = "file";
    private static final String FILE = "file";
    private static final String NAME = "name";

    private String nameInDmg = "";

    public DmgFileEntry(ConfigRoot projectContext) {
        super(projectContext, ELEMENT);
    }

    @Override
    public String getNameInDmg(boolean resolve) {
        return resolveText(nameInDmg, resolve);
    }

    @Override
    public void setNameInDmg(String nameInDmg) {
        // The event fires before the field changes, so the bean still holds the old name while
        // listeners run.
        fireStringPropertyChange(NAME, this.nameInDmg, nameInDmg);
        this.nameInDmg = nameInDmg;
    }

    @Override
    public void writeXml(Element element) {
        Element entryElement = new Element(ELEMENT);
        // Like nameInDmg, the location is taken with resolve false, so variables are stored as
        // typed.
        writeFileAttribute(entryElement, FILE, getLocation(false), null);
        writeAttribute(entryElement, NAME, nameInDmg, "");
        element.addContent(entryElement);
    }

    /**
     * Reads the element the entry was written to.
     */
    @Override
    public void readXml(Element element) {
        super.readXml(element);
        nameInDmg = readString(element, NAME, nameInDmg);
    }

    @Override
    public String toString() {
        // For the name "Readme.txt" and the location "docs/readme.txt", this gives "Readme.txt
        // (docs/readme.txt)".
        return nameInDmg + " (" + getLocation(false) + ")";
    }
}

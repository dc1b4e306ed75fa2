package com.install4j.config.media.dmg;

import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

/**
 * A symbolic link in a disk image, for example to /Applications as a drop target.
 */
public class DmgSymlinkEntry extends ConfigBean implements DmgEntry {
    public static final String ELEMENT = "symlink";
    private static final String TARGET = "target";
    private static final String NAME = "name";

    private String path = "";
    private String nameInDmg = "";

    public DmgSymlinkEntry(ConfigRoot projectContext) {
        super(projectContext);
    }

    /**
     * The target of the link, taken as it is on the user's machine.
     */
    public String getPath(boolean resolve) {
        return resolveText(path, resolve);
    }

    public void setPath(String path) {
        fireStringPropertyChange(TARGET, this.path, path);
        this.path = path;
    }

    @Override
    public String getNameInDmg(boolean resolve) {
        return resolveText(nameInDmg, resolve);
    }

    @Override
    public void setNameInDmg(String nameInDmg) {
        fireStringPropertyChange(NAME, this.nameInDmg, nameInDmg);
        this.nameInDmg = nameInDmg;
    }

    @Override
    public void writeXml(Element element) {
        Element entryElement = new Element(ELEMENT);
        writeAttribute(entryElement, TARGET, path, "");
        writeAttribute(entryElement, NAME, nameInDmg, "");
        element.addContent(entryElement);
    }

    /**
     * Reads the element the entry was written to.
     */
    @Override
    public void readXml(Element element) {
        path = readString(element, TARGET, path);
        nameInDmg = readString(element, NAME, nameInDmg);
    }

    @Override
    public String toString() {
        return nameInDmg + " -> " + path;
    }
}

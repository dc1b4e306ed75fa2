package com.melmedor.config.entry;

import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

/**
 * An entry that consists of a name, stored as the name attribute of its own element.
 */
public abstract class NamedEntry extends ConfigBean {
    private static final String NAME_ATTRIBUTE = "name";
    private final String nodeName;
    private String name = "";

    protected NamedEntry(ConfigRoot projectContext, String nodeName) {
        super(projectContext);
        this.nodeName = nodeName;
    }

    public String getName(boolean resolve) {
        return resolveText(name, resolve);
    }

    public void setName(String name) {
        fireStringPropertyChange(NAME_ATTRIBUTE, this.name, name);
        this.name = name;
    }

    /**
     * Adds this entry's element to element.
     */
    @Override
    public void writeXml(Element element) {
        Element entryElement = new Element(nodeName);
        entryElement.setAttribute(NAME_ATTRIBUTE, name);
        writeAttributes(entryElement);
        element.addContent(entryElement);
    }

    /**
     * Reads from this entry's own element.
     */
    @Override
    public void readXml(Element element) {
        name = readString(element, NAME_ATTRIBUTE, name);
        readAttributes(element);
    }

    /**
     * Subclasses with more attributes write them here.
     */
    protected void writeAttributes(Element entryElement) {
    }

    protected void readAttributes(Element entryElement) {
    }

    @Override
    public String toString() {
        return name;
    }
}

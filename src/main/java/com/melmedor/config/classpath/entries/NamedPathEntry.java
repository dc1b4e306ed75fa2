/*
 * Holds a variable name and a fail-on-error flag and maps them to one XML element whose tag each
 * subclass chooses. Subclasses add attributes only through the writeExtra and readExtra hooks,
 * which run after the shared attributes on the same element.
 */
package com.melmedor.config.classpath.entries;

import com.melmedor.config.ConfigItem;
import com.melmedor.config.ConfigRoot;
import com.melmedor.config.classpath.FailOnErrorEntry;

import org.jdom2.Element;

/**
 * A path entry given by the name of a variable, stored as the name attribute of its own element.
 */
public abstract class NamedPathEntry extends ConfigItem implements FailOnErrorEntry {
    private final String elementName;
    private String name = "";
    private boolean failOnError;

    protected NamedPathEntry(ConfigRoot root, String elementName) {
        super(root);
        this.elementName = elementName;
    }

    /**
     * With resolve true the stored name goes through resolveValue; with false it comes back as
     * entered, which is what the toString overrides use.
     */
    public String getName(boolean resolve) {
        return resolveValue(name, resolve);
    }

    public void setName(String name) {
        fireStringPropertyChange("name", this.name, name);
        this.name = name;
    }

    @Override
    public boolean isFailOnError() {
        return failOnError;
    }

    @Override
    public void setFailOnError(boolean failOnError) {
        firePropertyChange("failOnError", this.failOnError, failOnError);
        this.failOnError = failOnError;
    }

    /**
     * Receives the parent and appends a new element to it, whereas readXml receives the entry's
     * own element.
     */
    @Override
    public void writeXml(Element parentElement) {
        Element element = new Element(elementName);
        writeAttribute(element, "name", name, "");
        writeAttribute(element, "failOnError", failOnError, false);
        writeExtra(element);
        addChildElement(element, parentElement);
    }

    @Override
    public void readXml(Element element) {
        // The current name is passed as the fallback, while failOnError falls back to false rather
        // than to its current value.
        name = readAttribute(element, "name", name);
        failOnError = readBoolean(element, "failOnError", false);
        readExtra(element);
    }

    protected void writeExtra(Element element) {
    }

    protected void readExtra(Element element) {
    }
}

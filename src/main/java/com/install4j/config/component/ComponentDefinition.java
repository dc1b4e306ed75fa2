/*
 * Holds an ID and a name and writes them as a new "component" child of the element it is given.
 * readXml, by contrast, takes the component's own element, and ComponentRegistry handles the outer
 * list. Subclasses add attributes through the writeAttributes hook, which runs after id and name
 * are set.
 */
package com.install4j.config.component;

import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

/**
 * An installation component: a named part of the distribution, identified by a numeric ID.
 */
public class ComponentDefinition extends ConfigBean {
    static final String ELEMENT = "component";
    static final String SELECTABLE = "selectable";
    private static final String ID = "id";
    private static final String NAME = "name";

    private String id = "";
    private String name = "";

    public ComponentDefinition(ConfigRoot projectContext) {
        super(projectContext);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        fireStringPropertyChange(ID, this.id, id);
        this.id = id;
    }

    public String getName(boolean resolve) {
        return resolveText(name, resolve);
    }

    public void setName(String name) {
        fireStringPropertyChange(NAME, this.name, name);
        this.name = name;
    }

    @Override
    public void writeXml(Element element) {
        Element componentElement = new Element(ELEMENT);
        // The ID is set even when empty, unlike the name, for which writeAttribute is given "" as
        // its default.
        componentElement.setAttribute(ID, id);
        writeAttribute(componentElement, NAME, name, "");
        writeAttributes(componentElement);
        element.addContent(componentElement);
    }

    /**
     * Reads from the component's own element.
     */
    @Override
    public void readXml(Element element) {
        id = readString(element, ID, id);
        name = readString(element, NAME, name);
    }

    /**
     * Empty here; SelectableComponent overrides it.
     */
    protected void writeAttributes(Element componentElement) {
    }

    @Override
    public String toString() {
        return name;
    }
}

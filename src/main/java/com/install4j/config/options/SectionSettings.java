package com.install4j.config.options;

import org.jdom2.Element;

/**
 * The stored state of one bean selector section, kept under its own element name. The selector
 * that owns the section decides what the element holds; it is kept as read and written back.
 */
public class SectionSettings {
    private final String name;
    private Element content;

    public SectionSettings(String name) {
        this.name = name;
        this.content = new Element(name);
    }

    public String getName() {
        return name;
    }

    /**
     * The element the selector stores its state in.
     */
    public Element getContent() {
        return content;
    }

    public void read(Element parent) {
        Element element = parent.getChild(name);
        if (element != null) {
            content = element.clone();
        }
    }

    public void write(Element parent) {
        if (content.hasAttributes() || !content.getContent().isEmpty()) {
            parent.addContent(content.clone());
        }
    }
}

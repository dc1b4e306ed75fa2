package com.install4j.config.jdk;

import com.welneria.common.editor.settings.JdkDefinition;

import org.jdom2.Element;

import java.io.File;

/**
 * A JDK the user configured in the global settings, stored as a "jdk" element.
 */
public class JdkEntry implements JdkDefinition {
    private static final String ELEMENT = "jdk";
    private String name = "";
    private String javaHome = "";

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public File getJavaHome() {
        return new File(javaHome);
    }

    public void setJavaHome(File javaHome) {
        this.javaHome = javaHome.getPath();
    }

    /**
     * Adds a "jdk" element to parent.
     */
    public void write(Element parent) {
        parent.addContent(new Element(ELEMENT).setAttribute("name", name).setAttribute("javaHome", javaHome));
    }

    /**
     * Reads from a "jdk" element.
     */
    public void read(Element element) {
        name = element.getAttributeValue("name", name);
        javaHome = element.getAttributeValue("javaHome", javaHome);
    }

    @Override
    public String toString() {
        return name;
    }
}

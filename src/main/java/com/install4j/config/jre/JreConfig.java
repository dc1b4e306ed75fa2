/*
 * Keeps the installer's JRE version mode and required version, fires a property change from each
 * setter, and persists both as attributes of a "jre" child of the element given to writeXml or
 * readXml. readXml leaves both fields unchanged when that child is absent, so a fresh instance
 * keeps DEFAULT and an empty version.
 */
package com.install4j.config.jre;

import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

/**
 * The JRE requirements of the installer of a media file, stored as one "jre" element.
 */
public class JreConfig extends ConfigBean {
    protected static final String ELEMENT = "jre";
    private static final String VERSION_MODE = "versionMode";
    private static final String VERSION = "version";

    private JreVersionMode versionMode = JreVersionMode.DEFAULT;
    private String version = "";

    public JreConfig(ConfigRoot projectContext) {
        super(projectContext);
    }

    public JreVersionMode getVersionMode() {
        return versionMode;
    }

    public void setVersionMode(JreVersionMode versionMode) {
        // The old value is passed before the field is overwritten; swapping these two lines would
        // report the new value as both old and new.
        firePropertyChange(VERSION_MODE, this.versionMode, versionMode);
        this.versionMode = versionMode;
    }

    /**
     * The Java version the installer requires with JreVersionMode.DYNAMIC.
     */
    public String getVersion(boolean resolve) {
        return resolveText(version, resolve);
    }

    public void setVersion(String version) {
        fireStringPropertyChange(VERSION, this.version, version);
        this.version = version;
    }

    @Override
    public void writeXml(Element element) {
        Element jreElement = new Element(ELEMENT);
        writeAttributes(jreElement);
        addChildIfNotEmpty(jreElement, element);
    }

    @Override
    public void readXml(Element element) {
        Element jreElement = element.getChild(ELEMENT);
        if (jreElement != null) {
            readAttributes(jreElement);
        }
    }

    /**
     * Each attribute is passed with its default value, DEFAULT for the mode and an empty string
     * for the version.
     */
    protected void writeAttributes(Element jreElement) {
        writeAttribute(jreElement, VERSION_MODE, versionMode, JreVersionMode.DEFAULT);
        writeAttribute(jreElement, VERSION, version, "");
    }

    protected void readAttributes(Element jreElement) {
        versionMode = (JreVersionMode) readEnum(jreElement, VERSION_MODE, versionMode);
        version = readString(jreElement, VERSION, version);
    }
}

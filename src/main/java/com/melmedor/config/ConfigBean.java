package com.melmedor.config;

import com.melmedor.config.format.XmlValues;

import org.jdom2.Element;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.Objects;

/**
 * A part of a config tree that reads and writes its own XML and reports changes of its properties.
 * Stored values are kept raw, as the user entered them; the getters with a resolve flag return them
 * with variables replaced and, for paths, made absolute against the root's base directory.
 */
public abstract class ConfigBean extends XmlValues {
    private final ConfigRoot projectContext;
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /**
     * A null root is allowed for beans used outside a project; paths then resolve against the
     * working directory and variables stay unresolved.
     */
    protected ConfigBean(ConfigRoot projectContext) {
        this.projectContext = projectContext;
    }

    public ConfigRoot getProjectContext() {
        return projectContext;
    }

    /**
     * Writes this bean's data as children or attributes of element.
     */
    public abstract void writeXml(Element element);

    /**
     * Reads this bean's data from the element its parent was written to.
     */
    public abstract void readXml(Element element);

    /**
     * Re-anchors stored relative paths when the config moves from the location of oldFile to that
     * of newFile. Beans without paths keep this empty implementation.
     */
    public void replaceFileRoots(File newFile, File oldFile) {
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    public void clearPropertyChangeListeners() {
        changeSupport = new PropertyChangeSupport(this);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected void firePropertyChange(String propertyName, int oldValue, int newValue) {
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Treats null and "" as equal, so clearing an unset text field reports no change.
     */
    protected void fireStringPropertyChange(String propertyName, String oldValue, String newValue) {
        if (!Objects.equals(oldValue == null ? "" : oldValue, newValue == null ? "" : newValue)) {
            changeSupport.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    protected String resolveText(String text, boolean resolve) {
        if (!resolve || text == null || projectContext == null) {
            return text;
        }
        return projectContext.replaceVariables(text);
    }

    /**
     * With resolve, a non-empty path gets its variables replaced and is made absolute against the
     * root's base directory. An empty path stays empty.
     */
    protected String resolveFilePath(String path, boolean resolve) {
        if (!resolve || path == null || path.trim().isEmpty()) {
            return path;
        }
        return resolveFile(resolveText(path, true)).getPath();
    }

    /**
     * A relative path is taken relative to the root's base directory, or to the working directory
     * when there is no root.
     */
    protected File resolveFile(String path) {
        File file = new File(path);
        if (file.isAbsolute()) {
            return file;
        }
        File base = projectContext != null ? projectContext.getBaseDirectory() : null;
        return base != null ? new File(base, path) : file.getAbsoluteFile();
    }

    /**
     * Paths are written with "/" separators so project files can move between platforms.
     */
    protected void writeFileAttribute(Element element, String name, String path, String defaultValue) {
        writeAttribute(element, name, path == null ? null : path.replace(File.separatorChar, '/'), defaultValue);
    }

    /**
     * Returns the path with native separators.
     */
    protected String readFileAttribute(Element element, String name, String defaultValue) {
        String value = readString(element, name, defaultValue);
        return value != null ? value.replace('/', File.separatorChar) : null;
    }
}

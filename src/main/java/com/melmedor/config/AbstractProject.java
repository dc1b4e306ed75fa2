package com.melmedor.config;

import com.melmedor.config.format.ConfigFormat;
import com.melmedor.config.format.XmlValues;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;

/**
 * A project file. Loading reads the header, lets the subclass upgrade older formats, then has the
 * parts registered with the format and the subclass read the root element. Saving does the same in
 * reverse and writes the file. A project loaded from a template is untitled and has no file until
 * it is saved.
 */
public abstract class AbstractProject extends XmlValues implements ConfigRoot {
    public static final String PROPERTY_MODIFIED = "modified";
    private static final String VERSION_ATTRIBUTE = "version";
    private static final String FORMAT_VERSION_ATTRIBUTE = "formatVersion";

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private ConfigFormat format;
    private File file;
    private boolean untitled = true;
    private boolean modified;

    public abstract AbstractProjectSettings getProjectSettings();

    /**
     * The name shown for the project, for example in window titles.
     */
    protected abstract String getProjectName();

    protected abstract String getRootElementName();

    protected abstract void readProject(Element element);

    protected abstract void writeProject(Element element);

    /**
     * The version of the program, written into the header.
     */
    protected abstract String getVersion();

    /**
     * The version of the file format this program writes. Files with a higher format version are
     * rejected.
     */
    protected abstract int getFormatVersion();

    /**
     * The directory that relative paths of an untitled project are relative to.
     */
    protected abstract File getDefaultDirectory();

    protected abstract ConfigFormat createFormat();

    /**
     * Brings a document written with an older format version up to date before it is read.
     */
    protected void upgrade(Document document, int formatVersion) {
    }

    public ConfigFormat getFormat() {
        if (format == null) {
            format = createFormat();
        }
        return format;
    }

    public File getFile() {
        return file;
    }

    public boolean isUntitled() {
        return untitled;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        boolean oldValue = this.modified;
        this.modified = modified;
        changeSupport.firePropertyChange(PROPERTY_MODIFIED, oldValue, modified);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    @Override
    public File getBaseDirectory() {
        return file != null ? file.getAbsoluteFile().getParentFile() : getDefaultDirectory();
    }

    @Override
    public String replaceVariables(String text) {
        return getProjectSettings().replaceVariables(text);
    }

    /**
     * Reads the project from file. With fromTemplate the project stays untitled and keeps no file.
     */
    protected void loadFile(File file, boolean fromTemplate) throws IOException, JDOMException {
        Document document = getFormat().load(file);
        Element root = document.getRootElement();
        if (!root.getName().equals(getRootElementName())) {
            throw new JDOMException(file + " is not a " + getRootElementName() + " project file");
        }
        int formatVersion = readInt(root, FORMAT_VERSION_ATTRIBUTE, getFormatVersion());
        if (formatVersion > getFormatVersion()) {
            throw new IOException(file + " was written by a newer version (" + root.getAttributeValue(VERSION_ATTRIBUTE) + ") and cannot be opened");
        }
        this.file = fromTemplate ? null : file;
        this.untitled = fromTemplate;
        upgrade(document, formatVersion);
        root = document.getRootElement();
        getFormat().read(root);
        readProject(root);
        setModified(false);
    }

    /**
     * Rebases stored paths for the new location, writes the file and makes it the project's file.
     */
    public void save(File file) throws IOException {
        adjustPaths(file);
        Element root = new Element(getRootElementName());
        writeHeader(root);
        getFormat().write(root);
        writeProject(root);
        getFormat().save(new Document(root), file);
        this.file = file;
        this.untitled = false;
        setModified(false);
    }

    /**
     * Called by save before anything is written, while getFile still returns the old location, so
     * subclasses can re-anchor relative paths to file.
     */
    public void adjustPaths(File file) {
    }

    protected void writeHeader(Element element) {
        element.setAttribute(VERSION_ATTRIBUTE, getVersion());
        element.setAttribute(FORMAT_VERSION_ATTRIBUTE, String.valueOf(getFormatVersion()));
    }
}

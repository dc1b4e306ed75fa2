package com.melmedor.config.entry;

import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

import java.io.File;
import java.io.IOException;

/**
 * An entry that refers to a file or directory, stored as the file attribute of its own element.
 * The location is kept as entered and resolved against the config root when used.
 */
public abstract class FileEntry extends ConfigBean {
    private static final String FILE_ATTRIBUTE = "file";
    private final String nodeName;
    private String location = "";

    protected FileEntry(ConfigRoot projectContext, String nodeName) {
        super(projectContext);
        this.nodeName = nodeName;
    }

    public String getLocation(boolean resolve) {
        return resolveFilePath(location, resolve);
    }

    public void setLocation(String location) {
        fireStringPropertyChange(FILE_ATTRIBUTE, this.location, location);
        this.location = location;
    }

    /**
     * The resolved location, or emptyValue when no location is set.
     */
    protected String resolvePath(String emptyValue) {
        return location.trim().isEmpty() ? emptyValue : getLocation(true);
    }

    /**
     * The resolved location as a canonical file; the absolute file if it cannot be made canonical.
     */
    public File getCanonicalFileRelativeToConfig() {
        File file = new File(getLocation(true));
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }

    @Override
    public void writeXml(Element element) {
        Element entryElement = new Element(nodeName);
        writeFileAttribute(entryElement, FILE_ATTRIBUTE, location, null);
        element.addContent(entryElement);
    }

    @Override
    public void readXml(Element element) {
        location = readFileAttribute(element, FILE_ATTRIBUTE, location);
    }

    @Override
    public String toString() {
        return location;
    }
}

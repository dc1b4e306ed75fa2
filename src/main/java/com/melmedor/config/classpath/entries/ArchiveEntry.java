package com.melmedor.config.classpath.entries;

import com.melmedor.config.ConfigRoot;
import com.melmedor.config.classpath.FailOnErrorEntry;
import com.melmedor.config.items.FileLocation;

import org.jdom2.Element;

/**
 * A JAR or ZIP archive on a class or module path. The last path component may hold one '*' for a
 * changing version number.
 */
public class ArchiveEntry extends FileLocation implements FailOnErrorEntry {
    private boolean failOnError;

    public ArchiveEntry(ConfigRoot root) {
        this(root, "archive");
    }

    protected ArchiveEntry(ConfigRoot root, String elementName) {
        super(root, elementName);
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

    @Override
    protected void writeExtra(Element element) {
        writeAttribute(element, "failOnError", failOnError, false);
    }

    @Override
    protected void readExtra(Element element) {
        failOnError = readBoolean(element, "failOnError", false);
    }
}

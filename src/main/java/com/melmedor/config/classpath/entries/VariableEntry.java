/*
 * Adds a separator, a relative-prefix switch and the prefix text to the named-path entry. All
 * three are stored as extra attributes on the compilerVariable element, and readExtra reads them
 * back in the same order.
 */
package com.melmedor.config.classpath.entries;

import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

/**
 * A compiler variable that holds a list of JAR files, relative to the distribution tree and
 * separated by the separator. With a relative prefix, only the file names are kept and the prefix
 * is put in front of them.
 */
public class VariableEntry extends NamedPathEntry {
    /**
     * Starts as a semicolon, and readExtra passes the current value as the fallback for an absent
     * attribute.
     */
    private String separator = ";";
    private boolean useRelativePrefix;
    private String relativePrefix = "";

    public VariableEntry(ConfigRoot root) {
        super(root, "compilerVariable");
    }

    public String getSeparator(boolean resolve) {
        return resolveValue(separator, resolve);
    }

    public void setSeparator(String separator) {
        fireStringPropertyChange("separator", this.separator, separator);
        this.separator = separator;
    }

    public boolean isUseRelativePrefix() {
        return useRelativePrefix;
    }

    public void setUseRelativePrefix(boolean useRelativePrefix) {
        firePropertyChange("useRelativePrefix", this.useRelativePrefix, useRelativePrefix);
        this.useRelativePrefix = useRelativePrefix;
    }

    /**
     * Reports the switch, not whether relativePrefix is non-empty, so a set switch with an empty
     * prefix still returns true.
     */
    public boolean hasRelativePrefix() {
        return useRelativePrefix;
    }

    public String getRelativePrefix(boolean resolve) {
        return resolveValue(relativePrefix, resolve);
    }

    public void setRelativePrefix(String relativePrefix) {
        fireStringPropertyChange("relativePrefix", this.relativePrefix, relativePrefix);
        this.relativePrefix = relativePrefix;
    }

    @Override
    protected void writeExtra(Element element) {
        // Unlike the other two attributes, the separator is compared against null rather than
        // against its initial semicolon.
        writeAttribute(element, "separator", separator, null);
        writeAttribute(element, "useRelativePrefix", useRelativePrefix, false);
        writeAttribute(element, "relativePrefix", relativePrefix, "");
    }

    @Override
    protected void readExtra(Element element) {
        separator = readAttribute(element, "separator", separator);
        useRelativePrefix = readBoolean(element, "useRelativePrefix", false);
        relativePrefix = readAttribute(element, "relativePrefix", relativePrefix);
    }

    @Override
    public String toString() {
        // Renders with the unresolved name; for example, a name LIBS shows as ${compiler:LIBS}.
        return "${compiler:" + getName(false) + "}";
    }
}

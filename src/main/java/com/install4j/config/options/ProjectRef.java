/*
 * Stores one merged-project reference: a path, an optional name and an enabled flag, written as
 * attributes of a project child element. The path is kept as entered and is made absolute only
 * when getPath is called. replaceFileRoots rewrites the stored path through
 * ProjectConfig.relativizePath, given a new and an old file.
 */
package com.install4j.config.options;

import com.install4j.config.ProjectConfig;
import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

import java.io.File;
import java.io.IOException;

/**
 * A reference from a project to another project file whose contents are merged into it.
 */
public class ProjectRef extends ConfigBean {
    public static final String ELEMENT = "project";
    private static final String PATH = "path";
    private static final String NAME = "name";
    private static final String ENABLED = "enabled";

    private String path = "";
    private String name = "";
    private boolean enabled = true;

    public ProjectRef(ConfigRoot projectContext) {
        super(projectContext);
    }

    /**
     * The referenced file with variables replaced, made absolute against the referencing project.
     * Fails with an IOException if the path cannot be resolved.
     */
    public String getPath() throws IOException {
        try {
            return resolveFilePath(path, true);
        } catch (RuntimeException e) {
            throw new IOException("Cannot resolve the path of the merged project \"" + path + "\": " + e.getMessage(), e);
        }
    }

    public void setPath(String path) {
        fireStringPropertyChange(PATH, this.path, path);
        this.path = path;
    }

    /**
     * The configured name; without one, the file name without its extension.
     */
    public String getName(boolean resolve) {
        // A blank name falls back to the file name of the raw, unresolved path, so the resolve
        // flag has no effect in this case.
        if (name.trim().isEmpty()) {
            String fileName = new File(path).getName();
            int dot = fileName.lastIndexOf('.');
            // dot > 0 keeps a leading-dot name whole: "common.xml" gives "common", "a.b.c" gives
            // "a.b", and ".hidden" stays ".hidden".
            return dot > 0 ? fileName.substring(0, dot) : fileName;
        }
        return resolveText(name, resolve);
    }

    public void setName(String name) {
        fireStringPropertyChange(NAME, this.name, name);
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        firePropertyChange(ENABLED, this.enabled, enabled);
        this.enabled = enabled;
    }

    @Override
    public void writeXml(Element element) {
        Element refElement = new Element(ELEMENT);
        writeFileAttribute(refElement, PATH, path, null);
        writeAttribute(refElement, NAME, name, "");
        writeAttribute(refElement, ENABLED, enabled, true);
        element.addContent(refElement);
    }

    @Override
    public void readXml(Element element) {
        // Reads attributes from the given element itself, the counterpart of the project child
        // that writeXml adds, so callers pass each such child rather than its parent.
        path = readFileAttribute(element, PATH, path);
        name = readString(element, NAME, name);
        enabled = readBoolean(element, ENABLED, enabled);
    }

    @Override
    public void replaceFileRoots(File newFile, File oldFile) {
        path = ProjectConfig.relativizePath(path, newFile, oldFile);
    }
}

package com.melmedor.launcher;

import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

/**
 * The executable file of a launcher: its name, the directory it is installed to, how it runs and
 * its icon.
 */
public class ExecutableSettings extends ConfigBean {
    private static final String NAME = "name";
    private static final String DIRECTORY = "directory";
    private static final String TYPE = "type";
    private static final String ICON_FILE = "iconFile";

    private String name = "";
    private String directory = "";
    private ExecutableType type = ExecutableType.GUI;
    private String iconFile = "";

    public ExecutableSettings(ConfigRoot projectContext) {
        super(projectContext);
    }

    public String getName(boolean resolve) {
        return resolveText(name, resolve);
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name of the executable file; on Unix the launcher's name.
     */
    public String getFileName(boolean resolve) {
        return getName(resolve);
    }

    /**
     * The directory below the installation directory, "" for the installation directory itself.
     */
    public String getDirectory(boolean resolve) {
        return resolveText(directory, resolve);
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public ExecutableType getType() {
        return type;
    }

    public void setType(ExecutableType type) {
        this.type = type;
    }

    /**
     * A PNG image, resolved against the project directory; "" for none.
     */
    public String getIconFile(boolean resolve) {
        return resolveFilePath(iconFile, resolve);
    }

    public void setIconFile(String iconFile) {
        this.iconFile = iconFile;
    }

    public boolean isIconEnabled() {
        return !iconFile.trim().isEmpty();
    }

    /**
     * Writes the settings as attributes of the launcher's element.
     */
    @Override
    public void writeXml(Element element) {
        writeAttribute(element, NAME, name, "");
        writeAttribute(element, DIRECTORY, directory, "");
        writeAttribute(element, TYPE, type, ExecutableType.GUI);
        writeAttribute(element, ICON_FILE, iconFile, "");
    }

    @Override
    public void readXml(Element element) {
        name = readString(element, NAME, name);
        directory = readString(element, DIRECTORY, directory);
        type = (ExecutableType) readEnum(element, TYPE, type);
        iconFile = readString(element, ICON_FILE, iconFile);
    }

    void copyFrom(ExecutableSettings other) {
        name = other.name;
        directory = other.directory;
        type = other.type;
        iconFile = other.iconFile;
    }
}

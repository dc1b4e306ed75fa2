package com.melmedor.config;

import com.melmedor.AbstractApplication;
import com.melmedor.config.format.ConfigFormat;
import com.melmedor.config.format.XmlValues;
import com.welneria.common.editor.settings.CommonSettings;
import com.welneria.internal.gui.laf.LookAndFeelType;
import com.welneria.internal.license.License;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * Per-user settings of a product, stored in a settings directory under the user's home. The file
 * may hold sections of several products; this product reads and writes only the section named by
 * getCommonSectionName, which also holds the licence.
 */
public abstract class AbstractGlobalSettings extends XmlValues implements CommonSettings {
    public static final String SETTINGS_FILE_NAME = "settings.xml";
    private static final String ROOT_ELEMENT = "settings";
    private static final String VERSION_ATTRIBUTE = "version";
    private static final String LOOK_AND_FEEL = "lookAndFeel";
    private static final String USE_CUSTOM_FONT = "useCustomFont";
    private static final String FONT_NAME = "fontName";
    private static final String FONT_SIZE = "fontSize";

    private ConfigFormat format;
    private License license;
    private String loadedVersion;

    protected abstract ConfigFormat createFormat();

    /**
     * The name of this product's element in the settings file.
     */
    protected abstract String getCommonSectionName();

    /**
     * The program version, written with the settings.
     */
    protected abstract String getVersion();

    protected abstract AbstractApplication getApplication();

    protected abstract License createLicense();

    /**
     * The name of the settings directory in the user's home, for example ".product8".
     */
    protected abstract String getSettingsDirName();

    public ConfigFormat getFormat() {
        if (format == null) {
            format = createFormat();
        }
        return format;
    }

    public License getLicense() {
        if (license == null) {
            license = createLicense();
        }
        return license;
    }

    public File getSettingsDirectory() {
        File directory = AbstractApplication.getSettingsDirectoryOverride();
        return directory != null ? directory : new File(System.getProperty("user.home"), getSettingsDirName());
    }

    public File getSettingsFile() {
        return new File(getSettingsDirectory(), SETTINGS_FILE_NAME);
    }

    /**
     * The program version that wrote the loaded settings; null if nothing was loaded.
     */
    public String getLoadedVersion() {
        return loadedVersion;
    }

    /**
     * A new settings directory is set up with migrateSettings and nothing is read, so every value
     * keeps its default. Otherwise this product's section is read, if the file has one.
     */
    protected void loadSettings(boolean isNew) throws IOException, JDOMException {
        if (isNew) {
            migrateSettings(getSettingsDirectory());
            return;
        }
        Element section = getFormat().load(getSettingsFile()).getRootElement().getChild(getCommonSectionName());
        if (section != null) {
            loadedVersion = section.getAttributeValue(VERSION_ATTRIBUTE);
            getFormat().read(section);
            readSettings(section);
        }
    }

    /**
     * Writes this product's section and keeps the sections of other products in the file.
     */
    public void save() throws IOException {
        File file = getSettingsFile();
        Document document = null;
        if (file.exists()) {
            try {
                document = getFormat().load(file);
                document.getRootElement().removeChildren(getCommonSectionName());
            } catch (JDOMException e) {
                document = null;
            }
        }
        if (document == null) {
            document = new Document(new Element(ROOT_ELEMENT));
        }
        Element section = new Element(getCommonSectionName());
        section.setAttribute("product", getApplication().getProductName());
        section.setAttribute(VERSION_ATTRIBUTE, getVersion());
        getFormat().write(section);
        writeSettings(section);
        document.getRootElement().addContent(section);
        getFormat().save(document, file);
    }

    protected void readSettings(Element element) {
        getLicense().read(element);
    }

    protected void writeSettings(Element element) {
        getLicense().write(element);
    }

    /**
     * Creates the settings directory for a first start of this version. Returns true if it was
     * created here, so subclasses can then take over data of earlier versions.
     */
    protected boolean migrateSettings(File directory) {
        return !directory.exists() && directory.mkdirs();
    }

    /**
     * Writes value as an attribute unless it equals defaultValue.
     */
    protected static void writeValue(Element element, String name, Object value, Object defaultValue) {
        writeAttribute(element, name, value, defaultValue);
    }

    /**
     * Adds a section element to its parent.
     */
    protected static void addToParent(Element section, Element parent) {
        parent.addContent(section);
    }

    /**
     * The look and feel is stored by the name of its constant.
     */
    protected void saveLafProperties(Element element) {
        element.setAttribute(LOOK_AND_FEEL, getLookAndFeel().name());
        writeValue(element, USE_CUSTOM_FONT, isUseCustomFont(), null);
        writeValue(element, FONT_NAME, getFontName(), null);
        writeValue(element, FONT_SIZE, getFontSize(), null);
    }

    protected void readLafProperties(Element element) {
        LookAndFeelType lookAndFeel = (LookAndFeelType) readEnum(element, LOOK_AND_FEEL, getLookAndFeel());
        if (!Objects.equals(lookAndFeel, getLookAndFeel())) {
            setLookAndFeel(lookAndFeel);
        }
        setUseCustomFont(readBoolean(element, USE_CUSTOM_FONT, isUseCustomFont()));
        setFontName(readString(element, FONT_NAME, getFontName()));
        setFontSize(readInt(element, FONT_SIZE, getFontSize()));
    }
}

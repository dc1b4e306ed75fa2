package com.install4j.config.media;

import com.install4j.config.InstallerSettings;
import com.install4j.config.Project;
import com.install4j.config.executable.ExecutableBean;
import com.install4j.config.jre.CustomJreConfig;
import com.install4j.config.jre.JreBundleConfig;
import com.install4j.config.jre.JreConfig;
import com.install4j.config.media.macos.MacBundleArchiveMedia;
import com.install4j.config.media.macos.MacBundleMedia;
import com.install4j.config.media.macos.MacFolderArchiveMedia;
import com.install4j.config.media.macos.MacFolderMedia;
import com.install4j.config.variables.CompilerVariables;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * One media file of a project: an installer, archive or package for one platform. Each type is
 * stored as its own element, named by {@link #getElementName()}, holding the common values as
 * attributes and the JRE bundle, installer JRE and compiler variable overrides as children.
 */
public abstract class MediaFile extends ConfigBean {
    private static final Map<String, Function<ConfigRoot, MediaFile>> TYPES = new LinkedHashMap<>();

    static {
        TYPES.put(WindowsInstallerMedia.ELEMENT, WindowsInstallerMedia::new);
        TYPES.put(WindowsArchiveMedia.ELEMENT, WindowsArchiveMedia::new);
        TYPES.put(UnixInstallerMedia.ELEMENT, UnixInstallerMedia::new);
        TYPES.put(UnixArchiveMedia.ELEMENT, UnixArchiveMedia::new);
        TYPES.put(RpmMedia.ELEMENT, RpmMedia::new);
        TYPES.put(DebianMedia.ELEMENT, DebianMedia::new);
        TYPES.put(MacFolderMedia.ELEMENT, MacFolderMedia::new);
        TYPES.put(MacBundleMedia.ELEMENT, MacBundleMedia::new);
        TYPES.put(MacFolderArchiveMedia.ELEMENT, MacFolderArchiveMedia::new);
        TYPES.put(MacBundleArchiveMedia.ELEMENT, MacBundleArchiveMedia::new);
    }

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String DISABLED = "disabled";
    private static final String INSTALL_DIR = "installDir";
    private static final String ARCHITECTURE = "architecture";
    private static final String FILE_NAME = "fileName";
    private static final String LAUNCHER_OPTIONS = "launcherOptions";

    private final JreBundleConfig jreBundleConfig;
    private final CustomJreConfig jreConfig;
    private final CompilerVariables compilerVariables;
    private final ExecutableBean executableBean = new ExecutableBean();
    private String displayedId = "";
    private String name;
    private boolean disabled;
    private String installDir = "";
    private Architecture architecture;
    private String fileName = "";

    protected MediaFile(ConfigRoot projectContext) {
        super(projectContext);
        jreBundleConfig = new JreBundleConfig(projectContext);
        jreConfig = new CustomJreConfig(projectContext);
        compilerVariables = new CompilerVariables(projectContext);
        name = getTypeName();
        architecture = getDefaultArchitecture();
    }

    /**
     * A new media file for the element name it is stored under, or null for an unknown name.
     */
    public static MediaFile create(ConfigRoot projectContext, String elementName) {
        Function<ConfigRoot, MediaFile> factory = TYPES.get(elementName);
        return factory != null ? factory.apply(projectContext) : null;
    }

    /**
     * The element names of all media file types, in the order they are offered to the user.
     */
    public static List<String> getElementNames() {
        return new ArrayList<>(TYPES.keySet());
    }

    /**
     * The element this type is stored under.
     */
    public abstract String getElementName();

    /**
     * The name of the type, for example "Unix Installer"; also the name of a new media file.
     */
    public abstract String getTypeName();

    /**
     * The platform the media file is for: "windows", "macos", "unix" or "linux".
     */
    public abstract String getId();

    /**
     * Whether only the Multi-Platform Edition may build this type.
     */
    public abstract boolean isMultiPlatformOnly();

    /**
     * The build state of this media file for one build.
     */
    public abstract BuildContext createBuildContext(MediaFileBuilder builder);

    protected Architecture getDefaultArchitecture() {
        return Architecture.BOTH;
    }

    /**
     * The installation directory a new media file of this type starts with.
     */
    public String getDefaultInstallDir() {
        return "${compiler:sys.fullName}";
    }

    /**
     * The ID the user sees and that identifies the media file in the project, for example in
     * variable overrides and update descriptors.
     */
    public String getDisplayedId() {
        return displayedId;
    }

    public void setDisplayedId(String displayedId) {
        fireStringPropertyChange(ID, this.displayedId, displayedId);
        this.displayedId = displayedId;
    }

    public String getDisplayName(boolean resolve) {
        return resolveText(name, resolve);
    }

    public void setDisplayName(String name) {
        fireStringPropertyChange(NAME, this.name, name);
        this.name = name;
    }

    /**
     * A disabled media file is only built when the project includes disabled media.
     */
    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        firePropertyChange(DISABLED, this.disabled, disabled);
        this.disabled = disabled;
    }

    /**
     * For installers a directory name below the standard location, for Linux packages the
     * absolute installation directory, for archives the top directory in the archive.
     */
    public String getInstallDir(boolean resolve) {
        return resolveText(installDir, resolve);
    }

    public void setInstallDir(String installDir) {
        fireStringPropertyChange(INSTALL_DIR, this.installDir, installDir);
        this.installDir = installDir;
    }

    public Architecture getArchitecture() {
        return architecture;
    }

    public void setArchitecture(Architecture architecture) {
        firePropertyChange(ARCHITECTURE, this.architecture, architecture);
        this.architecture = architecture;
    }

    /**
     * The media file's own file name without extension; empty to use the project's pattern.
     */
    public String getFileName(boolean resolve) {
        return resolveText(fileName, resolve);
    }

    public void setFileName(String fileName) {
        fireStringPropertyChange(FILE_NAME, this.fileName, fileName);
        this.fileName = fileName;
    }

    /**
     * The file name of the built media file without extension: the own file name or the project's
     * pattern, with variables replaced and, as the project asks, dots and spaces made underscores.
     */
    public String getMediaFileName() {
        if (!(getProjectContext() instanceof Project)) {
            return getFileName(true);
        }
        InstallerSettings settings = ((Project) getProjectContext()).getInstallerSettings();
        String result = fileName.trim().isEmpty() ? settings.getMediaFilePattern(true) : getFileName(true);
        if (settings.isConvertDots()) {
            result = result.replace('.', '_');
        }
        if (settings.isConvertSpaces()) {
            result = result.replace(' ', '_');
        }
        return result;
    }

    /**
     * Where the bundled JRE comes from and how it is installed.
     */
    public JreBundleConfig getJreBundleConfig() {
        return jreBundleConfig;
    }

    /**
     * The JRE requirements of the media file's installer.
     */
    public JreConfig getJreConfig() {
        return jreConfig;
    }

    /**
     * Compiler variables that override the project's values for this media file.
     */
    public CompilerVariables getCompilerVariables() {
        return compilerVariables;
    }

    /**
     * Options for the launchers of this media file.
     */
    public ExecutableBean getExecutableBean() {
        return executableBean;
    }

    /**
     * A copy with the same values, for editing without touching this media file.
     */
    public MediaFile copy() {
        Element holder = new Element("copy");
        writeXml(holder);
        MediaFile copy = create(getProjectContext(), getElementName());
        copy.readXml(holder.getChildren().get(0));
        return copy;
    }

    @Override
    public String toString() {
        return getDisplayName(false);
    }

    @Override
    public void writeXml(Element element) {
        Element mediaElement = new Element(getElementName());
        mediaElement.setAttribute(ID, displayedId);
        mediaElement.setAttribute(NAME, name);
        writeAttributes(mediaElement);
        jreBundleConfig.writeXml(mediaElement);
        jreConfig.writeXml(mediaElement);
        compilerVariables.writeXml(mediaElement);
        writeChildren(mediaElement);
        element.addContent(mediaElement);
    }

    /**
     * Reads the element the media file was written to.
     */
    @Override
    public void readXml(Element element) {
        displayedId = readString(element, ID, displayedId);
        name = readString(element, NAME, name);
        readAttributes(element);
        jreBundleConfig.readXml(element);
        jreConfig.readXml(element);
        compilerVariables.readXml(element);
        readChildren(element);
    }

    /**
     * Subclasses add their values after calling this.
     */
    protected void writeAttributes(Element element) {
        writeAttribute(element, DISABLED, disabled, false);
        writeAttribute(element, INSTALL_DIR, installDir, "");
        writeAttribute(element, ARCHITECTURE, architecture, getDefaultArchitecture());
        writeAttribute(element, FILE_NAME, fileName, "");
        writeAttribute(element, LAUNCHER_OPTIONS, executableBean.getExtraOptions(), "");
    }

    protected void readAttributes(Element element) {
        disabled = readBoolean(element, DISABLED, disabled);
        installDir = readString(element, INSTALL_DIR, installDir);
        architecture = (Architecture) readEnum(element, ARCHITECTURE, architecture);
        fileName = readString(element, FILE_NAME, fileName);
        executableBean.setExtraOptions(readString(element, LAUNCHER_OPTIONS, executableBean.getExtraOptions()));
    }

    /**
     * For subclasses with values that are stored as child elements.
     */
    protected void writeChildren(Element element) {
    }

    protected void readChildren(Element element) {
    }

    @Override
    public void replaceFileRoots(File newFile, File oldFile) {
        jreBundleConfig.replaceFileRoots(newFile, oldFile);
    }

    /**
     * The text of a child element, or "" without one; for multi-line values like scripts.
     */
    protected static String readText(Element element, String name) {
        Element child = element.getChild(name);
        return child != null ? child.getText() : "";
    }

    /**
     * Writes text as a child element unless it is empty.
     */
    protected static void writeText(Element element, String name, String text) {
        if (!text.isEmpty()) {
            element.addContent(new Element(name).setText(text));
        }
    }
}

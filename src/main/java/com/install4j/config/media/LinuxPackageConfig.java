/*
 * Holds the settings that the RPM and Debian package media files share: config file registration,
 * dependencies, install and post scripts, and two messages. Short values go into attributes
 * through writeAttributes and readAttributes. The scripts and messages go into child elements
 * through writeText and readText. Each of these runs after the MediaFile part is handled.
 * Subclasses add their own attributes after calling these overrides.
 */
package com.install4j.config.media;

import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

/**
 * A package for a Linux package manager. It installs into an absolute directory, can mark files
 * as config files, declares dependencies and runs scripts around the installation.
 */
public abstract class LinuxPackageConfig extends MediaFile implements UnixMediaConfig {
    private static final String CONFIG_FILES = "configFiles";
    private static final String DEPENDENCIES = "dependencies";
    private static final String INSTALL_SCRIPT = "installScript";
    private static final String POST_SCRIPT = "postScript";
    private static final String PRE_INSTALL_MESSAGE = "preInstallMessage";
    private static final String POST_INSTALL_MESSAGE = "postInstallMessage";

    /**
     * False by default, and writeAttributes passes false as its default too.
     */
    private boolean registerConfigFiles;
    private String dependencies = "";
    private String installScript = "";
    private String postScript = "";
    private String preInstallMessage = "";
    private String postInstallMessage = "";

    protected LinuxPackageConfig(ConfigRoot projectContext) {
        super(projectContext);
    }

    /**
     * RpmMedia and DebianMedia both inherit this platform id.
     */
    @Override
    public String getId() {
        return "linux";
    }

    @Override
    public boolean isMultiPlatformOnly() {
        return true;
    }

    /**
     * An absolute path under /opt named after the short name. It replaces MediaFile's default of
     * the full name alone, because packages install into an absolute directory.
     */
    @Override
    public String getDefaultInstallDir() {
        return "/opt/${compiler:sys.shortName}";
    }

    /**
     * Whether files with the overwrite policy "Never" are registered as config files, which the
     * package manager keeps on updates and removal.
     */
    public boolean isRegisterConfigFiles() {
        return registerConfigFiles;
    }

    public void setRegisterConfigFiles(boolean registerConfigFiles) {
        // Fired before the assignment, so the getter still returns the old value while listeners
        // run.
        firePropertyChange(CONFIG_FILES, this.registerConfigFiles, registerConfigFiles);
        this.registerConfigFiles = registerConfigFiles;
    }

    /**
     * Comma-separated packages the package manager has to provide.
     */
    public String getDependencies(boolean resolve) {
        return resolveText(dependencies, resolve);
    }

    public void setDependencies(String dependencies) {
        fireStringPropertyChange(DEPENDENCIES, this.dependencies, dependencies);
        this.dependencies = dependencies;
    }

    /**
     * Shell commands run before the files are installed.
     */
    public String getInstallScript() {
        // Returned without variable resolution: the scripts and messages have no resolve flag,
        // unlike dependencies.
        return installScript;
    }

    public void setInstallScript(String installScript) {
        fireStringPropertyChange(INSTALL_SCRIPT, this.installScript, installScript);
        this.installScript = installScript;
    }

    /**
     * Shell commands run after the files are installed.
     */
    public String getPostScript() {
        return postScript;
    }

    public void setPostScript(String postScript) {
        fireStringPropertyChange(POST_SCRIPT, this.postScript, postScript);
        this.postScript = postScript;
    }

    public String getPreInstallMessage() {
        return preInstallMessage;
    }

    public void setPreInstallMessage(String preInstallMessage) {
        fireStringPropertyChange(PRE_INSTALL_MESSAGE, this.preInstallMessage, preInstallMessage);
        this.preInstallMessage = preInstallMessage;
    }

    public String getPostInstallMessage() {
        return postInstallMessage;
    }

    public void setPostInstallMessage(String postInstallMessage) {
        fireStringPropertyChange(POST_INSTALL_MESSAGE, this.postInstallMessage, postInstallMessage);
        this.postInstallMessage = postInstallMessage;
    }

    @Override
    protected void writeAttributes(Element element) {
        super.writeAttributes(element);
        // Only these two short values are attributes; the multi-line values are written by
        // writeChildren.
        writeAttribute(element, CONFIG_FILES, registerConfigFiles, false);
        writeAttribute(element, DEPENDENCIES, dependencies, "");
    }

    @Override
    protected void readAttributes(Element element) {
        super.readAttributes(element);
        // Read in the same order that writeAttributes writes them, after the MediaFile values.
        registerConfigFiles = readBoolean(element, CONFIG_FILES, registerConfigFiles);
        dependencies = readString(element, DEPENDENCIES, dependencies);
    }

    @Override
    protected void writeChildren(Element element) {
        super.writeChildren(element);
        // writeText leaves out empty text, so an empty script produces no child element.
        writeText(element, INSTALL_SCRIPT, installScript);
        writeText(element, POST_SCRIPT, postScript);
        writeText(element, PRE_INSTALL_MESSAGE, preInstallMessage);
        writeText(element, POST_INSTALL_MESSAGE, postInstallMessage);
    }

    @Override
    protected void readChildren(Element element) {
        super.readChildren(element);
        // Unlike the attributes, these values are replaced outright. readText gives "" when the
        // child is missing, so a missing element clears any value that was set before reading.
        installScript = readText(element, INSTALL_SCRIPT);
        postScript = readText(element, POST_SCRIPT);
        preInstallMessage = readText(element, PRE_INSTALL_MESSAGE);
        postInstallMessage = readText(element, POST_INSTALL_MESSAGE);
    }
}

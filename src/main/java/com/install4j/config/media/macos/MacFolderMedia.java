/*
 * Configures a macOS installer in a disk image that installs the application as a folder. It holds
 * a volume name, a compression flag and the top-level image entries, and derives the installer
 * bundle's names from the project. Volume name and compression are attributes written after the
 * superclass's attributes. The entries are child elements handled by the MacMediaFileConfig
 * helpers, which empty and refill the one list that getTopLevelFiles returns. The bundle
 * identifier and the application name are computed on each call and never stored.
 */
package com.install4j.config.media.macos;

import com.install4j.config.Project;
import com.install4j.config.media.InstallerMedia;
import com.install4j.config.media.dmg.DmgEntry;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * A macOS installer in a disk image that installs the application as a folder.
 */
public class MacFolderMedia extends InstallerMedia implements MacMediaFileConfig {
    public static final String ELEMENT = "macosFolder";
    private static final String VOLUME_NAME = "volumeName";
    private static final String COMPRESSED = "compressed";
    private static final String DEFAULT_VOLUME_NAME = "${compiler:sys.fullName}";

    private String volumeName = DEFAULT_VOLUME_NAME;
    /**
     * Compressed by default, and true is also the default passed to writeAttribute.
     */
    private boolean compressed = true;
    private final List<DmgEntry> topLevelFiles = new ArrayList<>();

    public MacFolderMedia(ConfigRoot projectContext) {
        super(projectContext);
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getTypeName() {
        return "macOS Folder";
    }

    @Override
    public String getId() {
        return "macos";
    }

    @Override
    public boolean isMultiPlatformOnly() {
        return true;
    }

    @Override
    public BuildContext createBuildContext(MediaFileBuilder builder) {
        return BuildContext.create(this, builder);
    }

    @Override
    public String getVolumeName(boolean resolve) {
        return resolveText(volumeName, resolve);
    }

    @Override
    public void setVolumeName(String volumeName) {
        fireStringPropertyChange(VOLUME_NAME, this.volumeName, volumeName);
        this.volumeName = volumeName;
    }

    /**
     * The ID the installer's bundle is identified by: the project's application ID.
     */
    public String getBundleIdentifier(boolean resolve) {
        // A context that is not a Project has no installer settings to ask, so the identifier is
        // then empty.
        return getProjectContext() instanceof Project ? ((Project) getProjectContext()).getInstallerSettings().getApplicationId(resolve) : "";
    }

    /**
     * The name of the installer's bundle: the project's full name followed by " Installer";
     * for a file name without the characters file systems do not allow.
     */
    public String getApplicationName(boolean resolve, boolean fileName) {
        // The template is fixed, so only the full-name variable changes the result; with resolve
        // false, the text comes back unresolved.
        String name = resolveText("${compiler:sys.fullName} Installer", resolve);
        // The regex drops slash, backslash, colon, asterisk, question mark, double quote, angle
        // brackets and vertical bar but keeps spaces: for the full name "Foo: Pro", the file name
        // form is "Foo Pro Installer".
        return fileName ? name.replaceAll("[/\\\\:*?\"<>|]", "") : name;
    }

    /**
     * Whether the disk image is compressed.
     */
    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        // The event fires before the field changes, so listeners still see the old flag on the
        // bean.
        firePropertyChange(COMPRESSED, this.compressed, compressed);
        this.compressed = compressed;
    }

    @Override
    public List<DmgEntry> getTopLevelFiles() {
        return topLevelFiles;
    }

    @Override
    protected void writeAttributes(Element element) {
        super.writeAttributes(element);
        writeAttribute(element, VOLUME_NAME, volumeName, DEFAULT_VOLUME_NAME);
        writeAttribute(element, COMPRESSED, compressed, true);
    }

    @Override
    protected void readAttributes(Element element) {
        super.readAttributes(element);
        volumeName = readString(element, VOLUME_NAME, volumeName);
        compressed = readBoolean(element, COMPRESSED, compressed);
    }

    @Override
    protected void writeChildren(Element element) {
        super.writeChildren(element);
        // Nothing is written for an empty list, so the topLevelFiles element appears only when
        // there are entries.
        MacMediaFileConfig.writeTopLevelFiles(element, topLevelFiles);
    }

    @Override
    protected void readChildren(Element element) {
        super.readChildren(element);
        // Clears the list, then adds an entry for each file or symlink child and skips any other
        // child; a missing topLevelFiles element leaves the list empty.
        MacMediaFileConfig.readTopLevelFiles(element, topLevelFiles, getProjectContext());
    }
}

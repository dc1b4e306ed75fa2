/*
 * Holds the settings of a Debian package media file and stores them as attributes next to those of
 * LinuxPackageConfig and MediaFile. Each setter fires a property change with the old and new value
 * before it assigns the field. writeAttributes and readAttributes call the superclass first, so
 * the shared values are handled on the same element. When no package name is set, one is derived
 * from the project's short name.
 */
package com.install4j.config.media;

import com.install4j.config.Project;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

import java.util.Locale;

/**
 * A Debian package.
 */
public class DebianMedia extends LinuxPackageConfig {
    /**
     * MediaFile registers this type's constructor under this key, and the media file is written to
     * an element of this name.
     */
    public static final String ELEMENT = "deb";
    private static final String BZIP2 = "bzip2";
    private static final String DESCRIPTION = "description";
    private static final String MAINTAINER_EMAIL = "maintainerEmail";
    private static final String ARCHITECTURE_SET = "architectureSet";
    /**
     * Kept apart from the "architecture" attribute that MediaFile writes for the Architecture enum
     * on the same element, so the two values don't overwrite each other.
     */
    private static final String ARCHITECTURE = "packageArchitecture";
    private static final String SECTION = "section";
    private static final String PACKAGE_NAME = "packageName";
    /**
     * Serves as the section's starting value and as the default given to writeAttribute for it.
     */
    private static final String DEFAULT_SECTION = "misc";

    private boolean bzip2Compression;
    private String description = "";
    private String maintainerEmail = "";
    /**
     * Only a flag: architecture keeps its text even while this is false.
     */
    private boolean architectureSet;
    private String architecture = "";
    private String section = DEFAULT_SECTION;
    private String packageName = "";

    public DebianMedia(ConfigRoot projectContext) {
        super(projectContext);
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getTypeName() {
        return "Linux DEB";
    }

    @Override
    public BuildContext createBuildContext(MediaFileBuilder builder) {
        return BuildContext.create(this, builder);
    }

    public boolean isBzip2Compression() {
        return bzip2Compression;
    }

    public void setBzip2Compression(boolean bzip2Compression) {
        // The event is fired while the field still holds the old value, so a listener that reads
        // the getter during the event sees the previous setting.
        firePropertyChange(BZIP2, this.bzip2Compression, bzip2Compression);
        this.bzip2Compression = bzip2Compression;
    }

    /**
     * The text package managers show for the package.
     */
    public String getDescription(boolean resolve) {
        return resolveText(description, resolve);
    }

    public void setDescription(String description) {
        fireStringPropertyChange(DESCRIPTION, this.description, description);
        this.description = description;
    }

    public String getMaintainerEmail(boolean resolve) {
        return resolveText(maintainerEmail, resolve);
    }

    public void setMaintainerEmail(String maintainerEmail) {
        fireStringPropertyChange(MAINTAINER_EMAIL, this.maintainerEmail, maintainerEmail);
        this.maintainerEmail = maintainerEmail;
    }

    /**
     * Whether the package is restricted to the architecture of {@link #getArchitecture(boolean)};
     * otherwise it is for all architectures.
     */
    public boolean isArchitectureSet() {
        return architectureSet;
    }

    public void setArchitectureSet(boolean architectureSet) {
        firePropertyChange(ARCHITECTURE_SET, this.architectureSet, architectureSet);
        this.architectureSet = architectureSet;
    }

    public String getArchitecture(boolean resolve) {
        return resolveText(architecture, resolve);
    }

    public void setArchitecture(String architecture) {
        fireStringPropertyChange(ARCHITECTURE, this.architecture, architecture);
        this.architecture = architecture;
    }

    /**
     * The archive section of the package.
     */
    public String getSection(boolean resolve) {
        return resolveText(section, resolve);
    }

    public void setSection(String section) {
        fireStringPropertyChange(SECTION, this.section, section);
        this.section = section;
    }

    /**
     * The package name: the one set here, otherwise the project's short name in lower case with
     * characters that Debian does not allow replaced by "-".
     */
    public String getPackageName() {
        // Variables are always resolved here; the package name has no unresolved form.
        String value = resolveText(packageName, true);
        // A name of only whitespace counts as unset. Outside a Project context, the blank value is
        // returned as it is.
        if (value.trim().isEmpty() && getProjectContext() instanceof Project) {
            String shortName = ((Project) getProjectContext()).getInstallerSettings().getShortName(true);
            // Each disallowed character becomes one "-". For example, the short name "My App_2" is
            // lower-cased to "my app_2" and then becomes "my-app-2". Locale.ROOT keeps the
            // lower-casing independent of the default locale.
            value = shortName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9+.-]", "-");
        }
        return value;
    }

    public void setPackageName(String packageName) {
        fireStringPropertyChange(PACKAGE_NAME, this.packageName, packageName);
        this.packageName = packageName;
    }

    @Override
    protected void writeAttributes(Element element) {
        super.writeAttributes(element);
        writeAttribute(element, BZIP2, bzip2Compression, false);
        writeAttribute(element, DESCRIPTION, description, "");
        writeAttribute(element, MAINTAINER_EMAIL, maintainerEmail, "");
        writeAttribute(element, ARCHITECTURE_SET, architectureSet, false);
        writeAttribute(element, ARCHITECTURE, architecture, "");
        writeAttribute(element, SECTION, section, DEFAULT_SECTION);
        writeAttribute(element, PACKAGE_NAME, packageName, "");
    }

    @Override
    protected void readAttributes(Element element) {
        // The superclass reads the common values and the Linux package values first, in the same
        // order that writeAttributes writes them.
        super.readAttributes(element);
        bzip2Compression = readBoolean(element, BZIP2, bzip2Compression);
        description = readString(element, DESCRIPTION, description);
        maintainerEmail = readString(element, MAINTAINER_EMAIL, maintainerEmail);
        architectureSet = readBoolean(element, ARCHITECTURE_SET, architectureSet);
        architecture = readString(element, ARCHITECTURE, architecture);
        section = readString(element, SECTION, section);
        packageName = readString(element, PACKAGE_NAME, packageName);
    }
}

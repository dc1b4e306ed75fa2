/*
 * Holds the settings of an RPM package media file: target operating system, architecture text,
 * group and extra options, each with a starting value. The values are strings that may contain
 * variables, which the getters resolve on request. They are stored as attributes after those of
 * LinuxPackageConfig and MediaFile.
 */
package com.install4j.config.media;

import com.install4j.jdkdownload.BuildContext;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

/**
 * An RPM package.
 */
public class RpmMedia extends LinuxPackageConfig {
    public static final String ELEMENT = "rpm";
    private static final String OPERATING_SYSTEM = "operatingSystem";
    /**
     * Same attribute name as in DebianMedia. It is kept apart from MediaFile's "architecture"
     * attribute, which stores the Architecture enum.
     */
    private static final String ARCHITECTURE = "packageArchitecture";
    private static final String GROUP = "group";
    private static final String EXTRA_OPTIONS = "extraOptions";
    /**
     * These defaults are both the fields' starting values and the defaults given to
     * writeAttribute.
     */
    private static final String DEFAULT_OPERATING_SYSTEM = "linux";
    /**
     * The starting architecture is "i386" whatever the media file's Architecture setting is; the
     * two values are not linked here.
     */
    private static final String DEFAULT_ARCHITECTURE = "i386";
    private static final String DEFAULT_GROUP = "Applications";

    private String operatingSystem = DEFAULT_OPERATING_SYSTEM;
    private String architecture = DEFAULT_ARCHITECTURE;
    private String group = DEFAULT_GROUP;
    private String extraOptions = "";

    public RpmMedia(ConfigRoot projectContext) {
        super(projectContext);
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getTypeName() {
        return "Linux RPM";
    }

    @Override
    public BuildContext createBuildContext(MediaFileBuilder builder) {
        // Hands this media file to the build context factory, the same call that DebianMedia
        // makes.
        return BuildContext.create(this, builder);
    }

    public String getOperatingSystem(boolean resolve) {
        return resolveText(operatingSystem, resolve);
    }

    public void setOperatingSystem(String operatingSystem) {
        fireStringPropertyChange(OPERATING_SYSTEM, this.operatingSystem, operatingSystem);
        this.operatingSystem = operatingSystem;
    }

    /**
     * The architecture written into the package, for example "i386" or "x86_64".
     */
    public String getArchitecture(boolean resolve) {
        // This String overload with a resolve flag sits beside MediaFile's getArchitecture(),
        // which returns the Architecture enum.
        return resolveText(architecture, resolve);
    }

    public void setArchitecture(String architecture) {
        fireStringPropertyChange(ARCHITECTURE, this.architecture, architecture);
        this.architecture = architecture;
    }

    /**
     * The RPM group the package belongs to.
     */
    public String getGroup(boolean resolve) {
        return resolveText(group, resolve);
    }

    public void setGroup(String group) {
        fireStringPropertyChange(GROUP, this.group, group);
        this.group = group;
    }

    /**
     * Further options for the RPM writer, separated by single spaces.
     */
    public String getExtraOptions(boolean resolve) {
        return resolveText(extraOptions, resolve);
    }

    public void setExtraOptions(String extraOptions) {
        fireStringPropertyChange(EXTRA_OPTIONS, this.extraOptions, extraOptions);
        this.extraOptions = extraOptions;
    }

    @Override
    protected void writeAttributes(Element element) {
        super.writeAttributes(element);
        writeAttribute(element, OPERATING_SYSTEM, operatingSystem, DEFAULT_OPERATING_SYSTEM);
        writeAttribute(element, ARCHITECTURE, architecture, DEFAULT_ARCHITECTURE);
        writeAttribute(element, GROUP, group, DEFAULT_GROUP);
        // extraOptions defaults to empty, the only value here without a named default constant.
        writeAttribute(element, EXTRA_OPTIONS, extraOptions, "");
    }

    @Override
    protected void readAttributes(Element element) {
        // Common values and package values are read first, matching the order in writeAttributes.
        super.readAttributes(element);
        operatingSystem = readString(element, OPERATING_SYSTEM, operatingSystem);
        architecture = readString(element, ARCHITECTURE, architecture);
        group = readString(element, GROUP, group);
        extraOptions = readString(element, EXTRA_OPTIONS, extraOptions);
    }
}

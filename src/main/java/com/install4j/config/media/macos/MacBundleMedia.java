/*
 * Extends the macOS folder installer with the two settings of a single-bundle launcher: the bundle
 * name and the launcher ID. The bundle name starts as the compiler variable for the full product
 * name. Both values are written as attributes after those of MacFolderMedia and read back in the
 * same order, so volume name, compression and top-level entries stay with the superclass. Each
 * setter fires a property change with the old value before storing the new one.
 */
package com.install4j.config.media.macos;

import com.install4j.config.media.SingleBundleLauncherConfig;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

/**
 * A macOS installer in a disk image that installs the application as one bundle.
 */
public class MacBundleMedia extends MacFolderMedia implements SingleBundleLauncherConfig {
    public static final String ELEMENT = "macosSingleBundle";
    private static final String BUNDLE_NAME = "bundleName";
    private static final String LAUNCHER_ID = "launcherId";
    private static final String DEFAULT_BUNDLE_NAME = "${compiler:sys.fullName}";

    /**
     * Holds the unresolved variable; getBundleName resolves it only when asked to.
     */
    private String bundleName = DEFAULT_BUNDLE_NAME;
    /**
     * Empty until a launcher is set. getLauncherId returns it without variable resolution.
     */
    private String launcherId = "";

    public MacBundleMedia(ConfigRoot projectContext) {
        super(projectContext);
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getTypeName() {
        return "macOS Single Bundle";
    }

    @Override
    public BuildContext createBuildContext(MediaFileBuilder builder) {
        return BuildContext.create(this, builder);
    }

    @Override
    public String getBundleName(boolean resolve) {
        return resolveText(bundleName, resolve);
    }

    @Override
    public void setBundleName(String bundleName) {
        fireStringPropertyChange(BUNDLE_NAME, this.bundleName, bundleName);
        this.bundleName = bundleName;
    }

    @Override
    public String getLauncherId() {
        return launcherId;
    }

    @Override
    public void setLauncherId(String launcherId) {
        fireStringPropertyChange(LAUNCHER_ID, this.launcherId, launcherId);
        this.launcherId = launcherId;
    }

    @Override
    protected void writeAttributes(Element element) {
        super.writeAttributes(element);
        writeAttribute(element, BUNDLE_NAME, bundleName, DEFAULT_BUNDLE_NAME);
        writeAttribute(element, LAUNCHER_ID, launcherId, "");
    }

    @Override
    protected void readAttributes(Element element) {
        super.readAttributes(element);
        bundleName = readString(element, BUNDLE_NAME, bundleName);
        launcherId = readString(element, LAUNCHER_ID, launcherId);
    }
}

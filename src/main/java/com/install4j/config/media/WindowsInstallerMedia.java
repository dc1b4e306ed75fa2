/*
 * Describes the Windows installer media type with fixed element, type and platform names. It is
 * not multi-platform-only, and its default architecture is 64-bit only. Building passes this
 * instance and the builder to BuildContext.create.
 */
package com.install4j.config.media;

import com.install4j.jdkdownload.BuildContext;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.melmedor.config.ConfigRoot;

/**
 * A Windows installer executable.
 */
public class WindowsInstallerMedia extends InstallerMedia {
    public static final String ELEMENT = "windowsInstaller";

    public WindowsInstallerMedia(ConfigRoot projectContext) {
        super(projectContext);
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getTypeName() {
        return "Windows Installer";
    }

    @Override
    public String getId() {
        // Shared with WindowsArchiveMedia, so only the element name tells the two Windows types
        // apart.
        return "windows";
    }

    @Override
    public boolean isMultiPlatformOnly() {
        return false;
    }

    @Override
    protected Architecture getDefaultArchitecture() {
        return Architecture.ONLY_64;
    }

    @Override
    public BuildContext createBuildContext(MediaFileBuilder builder) {
        return BuildContext.create(this, builder);
    }
}

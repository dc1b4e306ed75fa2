/*
 * Describes the Unix installer media type, an InstallerMedia subclass, with fixed element, type
 * and platform names. It is marked multi-platform-only and builds by passing this instance and the
 * builder to BuildContext.create.
 */
package com.install4j.config.media;

import com.install4j.jdkdownload.BuildContext;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.melmedor.config.ConfigRoot;

/**
 * A self-extracting shell script installer for Unix and Linux.
 */
public class UnixInstallerMedia extends InstallerMedia implements UnixMediaConfig {
    public static final String ELEMENT = "unixInstaller";

    public UnixInstallerMedia(ConfigRoot projectContext) {
        super(projectContext);
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getTypeName() {
        return "Unix Installer";
    }

    @Override
    public String getId() {
        // Shared with UnixArchiveMedia, so only the element name tells the two Unix types apart.
        return "unix";
    }

    @Override
    public boolean isMultiPlatformOnly() {
        return true;
    }

    @Override
    public BuildContext createBuildContext(MediaFileBuilder builder) {
        return BuildContext.create(this, builder);
    }
}

/*
 * Describes the Unix archive media type with fixed element, type and platform names, marks it as
 * multi-platform-only, and builds by passing this instance and the given builder to
 * BuildContext.create.
 */
package com.install4j.config.media;

import com.install4j.jdkdownload.BuildContext;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.melmedor.config.ConfigRoot;

/**
 * A gzipped tar archive of the application for Unix and Linux.
 */
public class UnixArchiveMedia extends MediaFile implements UnixMediaConfig {
    public static final String ELEMENT = "unixArchive";

    public UnixArchiveMedia(ConfigRoot projectContext) {
        super(projectContext);
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getTypeName() {
        return "Unix Archive";
    }

    @Override
    public String getId() {
        // Shared with UnixInstallerMedia, so only the element name tells the two Unix types apart.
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

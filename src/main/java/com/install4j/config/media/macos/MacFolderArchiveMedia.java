/*
 * Configures a macOS archive that holds the application as a folder, in either a DMG or a TGZ
 * container, with a volume name and a list of top-level disk image entries. Format and volume name
 * are written as attributes after the superclass's attributes. The entries are written as children
 * through the static helpers of MacMediaFileConfig, which rebuild the list when reading.
 * getTopLevelFiles hands out that same list instance, so callers edit it directly and the next
 * write saves their changes.
 */
package com.install4j.config.media.macos;

import com.install4j.config.media.MediaFile;
import com.install4j.config.media.dmg.DmgEntry;
import com.install4j.config.media.mac.MacArchiveFormat;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * A macOS archive, a disk image or a gzipped tar file, that holds the application as a folder.
 */
public class MacFolderArchiveMedia extends MediaFile implements MacMediaFileConfig {
    public static final String ELEMENT = "macosFolderArchive";
    private static final String ARCHIVE_FORMAT = "archiveFormat";
    private static final String VOLUME_NAME = "volumeName";
    private static final String DEFAULT_VOLUME_NAME = "${compiler:sys.fullName}";

    /**
     * Starts as DMG, the same value that writeAttributes passes as this attribute's default.
     */
    private MacArchiveFormat archiveFormat = MacArchiveFormat.DMG;
    private String volumeName = DEFAULT_VOLUME_NAME;
    /**
     * Final and returned as is by getTopLevelFiles. readChildren empties and refills it in place
     * rather than replacing it, so references held by callers stay valid.
     */
    private final List<DmgEntry> topLevelFiles = new ArrayList<>();

    public MacFolderArchiveMedia(ConfigRoot projectContext) {
        super(projectContext);
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getTypeName() {
        return "macOS Folder Archive";
    }

    @Override
    public String getId() {
        // Shared with MacFolderMedia, so only the element name tells the two folder types apart.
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

    public MacArchiveFormat getArchiveFormat() {
        return archiveFormat;
    }

    public void setArchiveFormat(MacArchiveFormat archiveFormat) {
        // The event fires before the field changes, so listeners still see the old format on the
        // bean.
        firePropertyChange(ARCHIVE_FORMAT, this.archiveFormat, archiveFormat);
        this.archiveFormat = archiveFormat;
    }

    /**
     * The volume name of a DMG archive.
     */
    @Override
    public String getVolumeName(boolean resolve) {
        return resolveText(volumeName, resolve);
    }

    @Override
    public void setVolumeName(String volumeName) {
        fireStringPropertyChange(VOLUME_NAME, this.volumeName, volumeName);
        this.volumeName = volumeName;
    }

    @Override
    public List<DmgEntry> getTopLevelFiles() {
        return topLevelFiles;
    }

    @Override
    protected void writeAttributes(Element element) {
        super.writeAttributes(element);
        writeAttribute(element, ARCHIVE_FORMAT, archiveFormat, MacArchiveFormat.DMG);
        writeAttribute(element, VOLUME_NAME, volumeName, DEFAULT_VOLUME_NAME);
    }

    @Override
    protected void readAttributes(Element element) {
        super.readAttributes(element);
        // readEnum returns a general type, so the result is cast back, with the current format as
        // the fallback.
        archiveFormat = (MacArchiveFormat) readEnum(element, ARCHIVE_FORMAT, archiveFormat);
        volumeName = readString(element, VOLUME_NAME, volumeName);
    }

    @Override
    protected void writeChildren(Element element) {
        super.writeChildren(element);
        // Nothing is written when the list is empty, so a project without top-level entries gets
        // no topLevelFiles element.
        MacMediaFileConfig.writeTopLevelFiles(element, topLevelFiles);
    }

    @Override
    protected void readChildren(Element element) {
        super.readChildren(element);
        // Clears the list first, then adds a DmgFileEntry or a DmgSymlinkEntry for each file or
        // symlink child and skips children with other names. A missing topLevelFiles element
        // leaves the list empty.
        MacMediaFileConfig.readTopLevelFiles(element, topLevelFiles, getProjectContext());
    }
}

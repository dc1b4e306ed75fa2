package com.install4j.config.media.macos;

import com.install4j.config.Project;
import com.install4j.config.jre.JreBundleConfig;
import com.install4j.config.media.dmg.DmgEntry;
import com.install4j.config.media.dmg.DmgFileEntry;
import com.install4j.config.media.dmg.DmgSymlinkEntry;
import com.install4j.config.options.CodeSigningConfig;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

import java.util.List;

/**
 * A macOS media file that can be written as a disk image: it has a volume name and files and
 * links at the top level of the image.
 */
public interface MacMediaFileConfig {
    String TOP_LEVEL_FILES = "topLevelFiles";

    ConfigRoot getProjectContext();

    JreBundleConfig getJreBundleConfig();

    String getVolumeName(boolean resolve);

    void setVolumeName(String volumeName);

    /**
     * The live list of top-level entries, in the order they are added to the image.
     */
    List<DmgEntry> getTopLevelFiles();

    /**
     * Whether a build has to notarize the media file: macOS signing and notarization are enabled
     * in the project.
     */
    default boolean isNotarizationRequired(MediaFileBuilder builder) {
        if (!(getProjectContext() instanceof Project)) {
            return false;
        }
        CodeSigningConfig signing = ((Project) getProjectContext()).getInstallerSettings().getCodeSigningConfig();
        return signing.isMacEnabled() && signing.isMacNotarize();
    }

    /**
     * Whether a JRE is bundled into the media file.
     */
    default boolean isJreIncluded(MediaFileBuilder builder) {
        return getJreBundleConfig().isBundleEnabled();
    }

    /**
     * Writes the entries as one child element of the media element, if there are any.
     */
    static void writeTopLevelFiles(Element element, List<DmgEntry> entries) {
        if (!entries.isEmpty()) {
            Element filesElement = new Element(TOP_LEVEL_FILES);
            for (DmgEntry entry : entries) {
                ((ConfigBean) entry).writeXml(filesElement);
            }
            element.addContent(filesElement);
        }
    }

    static void readTopLevelFiles(Element element, List<DmgEntry> entries, ConfigRoot projectContext) {
        entries.clear();
        Element filesElement = element.getChild(TOP_LEVEL_FILES);
        if (filesElement == null) {
            return;
        }
        for (Element child : filesElement.getChildren()) {
            ConfigBean entry;
            if (child.getName().equals(DmgFileEntry.ELEMENT)) {
                entry = new DmgFileEntry(projectContext);
            } else if (child.getName().equals(DmgSymlinkEntry.ELEMENT)) {
                entry = new DmgSymlinkEntry(projectContext);
            } else {
                continue;
            }
            entry.readXml(child);
            entries.add((DmgEntry) entry);
        }
    }
}

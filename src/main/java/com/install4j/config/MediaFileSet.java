package com.install4j.config;

import com.install4j.config.media.MediaFile;
import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigRoot;

import org.jdom2.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The media files of a project and which of them a build produces, stored as one "mediaSets"
 * element. Each media file writes its own child element and is recreated from it by
 * MediaFile.create with the element's name.
 */
public class MediaFileSet extends ConfigBean {
    private static final String ELEMENT = "mediaSets";
    private static final String SKIP_MEDIA_FILES = "skipMediaFiles";
    private static final String ALL_MEDIA_SETS = "allMediaSets";
    private static final String SELECTED = "selected";
    private static final String INCLUDE_DISABLED_MEDIA = "includeDisabledMedia";

    private final List<MediaFile> mediaFiles = new ArrayList<>();
    private boolean skipMediaFiles;
    private boolean allMediaSets = true;
    private final Set<String> selectedIds = new LinkedHashSet<>();
    private boolean includeDisabledMedia;

    public MediaFileSet(ConfigRoot projectContext) {
        super(projectContext);
    }

    /**
     * The live list of media files in project order.
     */
    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    /**
     * The media file with the given displayed ID, null if there is none.
     */
    public MediaFile findMediaFile(String id) {
        for (MediaFile mediaFile : mediaFiles) {
            if (mediaFile.getDisplayedId().equals(id)) {
                return mediaFile;
            }
        }
        return null;
    }

    /**
     * Whether a build leaves out the media files and only checks the project.
     */
    public boolean isSkipMediaFiles() {
        return skipMediaFiles;
    }

    public void setSkipMediaFiles(boolean skipMediaFiles) {
        firePropertyChange(SKIP_MEDIA_FILES, this.skipMediaFiles, skipMediaFiles);
        this.skipMediaFiles = skipMediaFiles;
    }

    /**
     * Whether a build produces all media files rather than the selected ones.
     */
    public boolean isAllMediaSets() {
        return allMediaSets;
    }

    public void setAllMediaSets(boolean allMediaSets) {
        firePropertyChange(ALL_MEDIA_SETS, this.allMediaSets, allMediaSets);
        this.allMediaSets = allMediaSets;
    }

    /**
     * The media files selected for builds that do not produce all of them.
     */
    public List<MediaFile> getSelectedMediaSets() {
        List<MediaFile> selected = new ArrayList<>();
        for (MediaFile mediaFile : mediaFiles) {
            if (selectedIds.contains(mediaFile.getDisplayedId())) {
                selected.add(mediaFile);
            }
        }
        return selected;
    }

    public void setSelectedMediaSets(List<MediaFile> selected) {
        selectedIds.clear();
        for (MediaFile mediaFile : selected) {
            selectedIds.add(mediaFile.getDisplayedId());
        }
        firePropertyChange(SELECTED, null, selected);
    }

    /**
     * Whether disabled media files are built too.
     */
    public boolean isIncludeDisabledMedia() {
        return includeDisabledMedia;
    }

    public void setIncludeDisabledMedia(boolean includeDisabledMedia) {
        firePropertyChange(INCLUDE_DISABLED_MEDIA, this.includeDisabledMedia, includeDisabledMedia);
        this.includeDisabledMedia = includeDisabledMedia;
    }

    @Override
    public void writeXml(Element element) {
        Element setsElement = new Element(ELEMENT);
        writeAttribute(setsElement, SKIP_MEDIA_FILES, skipMediaFiles, false);
        writeAttribute(setsElement, ALL_MEDIA_SETS, allMediaSets, true);
        writeAttribute(setsElement, SELECTED, String.join(",", selectedIds), "");
        writeAttribute(setsElement, INCLUDE_DISABLED_MEDIA, includeDisabledMedia, false);
        for (MediaFile mediaFile : mediaFiles) {
            mediaFile.writeXml(setsElement);
        }
        addChildIfNotEmpty(setsElement, element);
    }

    /**
     * Elements for which MediaFile.create returns null are skipped.
     */
    @Override
    public void readXml(Element element) {
        Element setsElement = element.getChild(ELEMENT);
        if (setsElement == null) {
            return;
        }
        skipMediaFiles = readBoolean(setsElement, SKIP_MEDIA_FILES, skipMediaFiles);
        allMediaSets = readBoolean(setsElement, ALL_MEDIA_SETS, allMediaSets);
        selectedIds.clear();
        String selected = readString(setsElement, SELECTED, "").trim();
        if (!selected.isEmpty()) {
            selectedIds.addAll(Arrays.asList(selected.split(",")));
        }
        includeDisabledMedia = readBoolean(setsElement, INCLUDE_DISABLED_MEDIA, includeDisabledMedia);
        mediaFiles.clear();
        for (Element child : setsElement.getChildren()) {
            MediaFile mediaFile = MediaFile.create(getProjectContext(), child.getName());
            if (mediaFile != null) {
                mediaFile.readXml(child);
                mediaFiles.add(mediaFile);
            }
        }
    }

    @Override
    public void replaceFileRoots(File newFile, File oldFile) {
        for (MediaFile mediaFile : mediaFiles) {
            mediaFile.replaceFileRoots(newFile, oldFile);
        }
    }
}

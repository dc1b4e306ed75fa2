package com.install4j.media.components;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The entries of an installation tree that the media file contains: all entries of the tree
 * except the files of download sets whose components are not all selected, which are written
 * beside the media file instead.
 */
public class ComponentSetImpl implements ComponentSet {
    public static final int FILE_MODE = MediaComponent.FILE_MODE;
    public static final int DIRECTORY_MODE = MediaComponent.DIRECTORY_MODE;

    private final MediaComponent root;
    @Nullable
    private final DownloadSets downloadSets;
    private final Set<Integer> selectedComponentIds;

    /**
     * @param downloadSets         the component sets that are downloaded separately; null for none
     * @param selectedComponentIds the IDs of the components the media file contains
     */
    public ComponentSetImpl(MediaComponent root, @Nullable DownloadSets downloadSets, @Nullable Set<Integer> selectedComponentIds) {
        this.root = root;
        this.downloadSets = downloadSets;
        this.selectedComponentIds = selectedComponentIds == null ? Collections.emptySet() : new HashSet<>(selectedComponentIds);
    }

    public Set<Integer> getSelectedComponentIds() {
        return Collections.unmodifiableSet(selectedComponentIds);
    }

    @Override
    public boolean isIncluded(MediaComponent component) {
        if (component.getRoot() != root) {
            return false;
        }
        if (downloadSets != null) {
            for (Set<Integer> componentIds : downloadSets.getSets()) {
                if (!selectedComponentIds.containsAll(componentIds) && downloadSets.getFiles(componentIds).contains(component)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The mode the directory has in the tree; 0755 unless it was changed.
     */
    @Override
    public int getDirectoryMode(MediaComponent directory) {
        return directory.getMode();
    }
}

package com.install4j.media.components;

/**
 * Which entries of an installation tree a media file contains, and the modes of directories.
 */
public interface ComponentSet {
    boolean isIncluded(MediaComponent component);

    int getDirectoryMode(MediaComponent directory);
}

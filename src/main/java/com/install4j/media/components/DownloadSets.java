package com.install4j.media.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sets of installation components that an installer downloads separately, with the files of each
 * set.
 */
public class DownloadSets {
    private final Map<Set<Integer>, List<MediaComponent>> sets = new LinkedHashMap<>();

    public void add(Set<Integer> componentIds, MediaComponent file) {
        sets.computeIfAbsent(componentIds, ids -> new ArrayList<>()).add(file);
    }

    public Collection<Set<Integer>> getSets() {
        return sets.keySet();
    }

    public List<MediaComponent> getFiles(Set<Integer> componentIds) {
        return sets.getOrDefault(componentIds, new ArrayList<>());
    }

    /**
     * The total length of the files of a set.
     */
    public long getSize(Set<Integer> componentIds) {
        long size = 0;
        for (MediaComponent file : getFiles(componentIds)) {
            size += file.getSize();
        }
        return size;
    }
}

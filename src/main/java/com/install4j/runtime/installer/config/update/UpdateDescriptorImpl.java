package com.install4j.runtime.installer.config.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What installed applications read to find out about a new version: the media files of the
 * version and the URL they are downloaded from.
 */
public class UpdateDescriptorImpl {
    private final List<UpdateDescriptorEntryImpl> entries;
    private final String baseUrl;

    /**
     * baseUrl is prepended to the file names; "" means the directory of the descriptor.
     */
    public UpdateDescriptorImpl(List<UpdateDescriptorEntryImpl> entries, String baseUrl) {
        this.entries = new ArrayList<>(entries);
        this.baseUrl = baseUrl;
    }

    public List<UpdateDescriptorEntryImpl> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}

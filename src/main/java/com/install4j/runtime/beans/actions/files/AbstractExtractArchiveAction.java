package com.install4j.runtime.beans.actions.files;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the actions that extract archives.
 */
public abstract class AbstractExtractArchiveAction {

    /**
     * Decides where a TAR entry is extracted.
     */
    public interface TarEntryMapper {
        /**
         * @return the path of the entry relative to the target directory, or null to skip the entry
         */
        @Nullable
        String mapEntry(@NotNull TarArchiveEntry entry);
    }
}

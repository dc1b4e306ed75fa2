package com.welneria.internal.io;

/**
 * Types for unpacking archives.
 */
public final class ArchiveUtil {
    private ArchiveUtil() {
    }

    /**
     * Maps the name of an archive entry to the path it is unpacked to.
     */
    public interface EntryMapper {
        /**
         * @return the target path relative to the target directory, or null to skip the entry
         */
        String mapEntry(String entryName);
    }
}

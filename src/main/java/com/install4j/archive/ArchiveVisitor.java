package com.install4j.archive;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Callbacks for walking the entries of a JRE bundle (a directory or a .tar.gz) into an archive.
 * Paths are relative to the bundle root, with '/' separators.
 */
public interface ArchiveVisitor {

    /**
     * Maps a bundle path to the path inside the archive, or to null to leave the entry out.
     */
    interface Filter {
        @Nullable
        String check(String path);
    }

    /**
     * Sees the bundle entries it accepts, whether the filter keeps them or not. file is null for a
     * symlink, linkTarget is null for anything else.
     */
    interface Listener {
        boolean accepts(String name);

        void visit(String path, @Nullable File file, @Nullable String linkTarget) throws IOException;
    }
}

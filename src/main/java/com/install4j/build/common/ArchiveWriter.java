package com.install4j.build.common;

import com.install4j.jdkdownload.launcher.ArchiveHelper;
import com.install4j.jdkdownload.launcher.PermissionProvider;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Writes resource trees into archive writers, as {@link ArchiveHelper} does.
 */
public final class ArchiveWriter {
    private ArchiveWriter() {
    }

    /**
     * Adds the entries below tree to writer, each with prefix in front of its path; see
     * ArchiveHelper.writeFileSet.
     */
    public static void writeTree(com.install4j.archive.ArchiveWriter writer, ResourceTree tree, String prefix, boolean directories, @Nullable PermissionProvider permissions,
                                 com.install4j.archive.ArchiveWriter.Config config, char separator, File tempDir) throws IOException, InterruptedException {
        ArchiveHelper.writeFileSet(writer, tree, prefix, directories, permissions, config, separator, tempDir);
    }
}

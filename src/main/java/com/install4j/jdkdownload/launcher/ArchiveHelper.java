package com.install4j.jdkdownload.launcher;

import com.install4j.archive.ArchiveWriter;
import com.install4j.archive.FileEntry;
import com.install4j.build.common.ResourceTree;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Writes file trees into archive writers.
 */
public final class ArchiveHelper {
    private ArchiveHelper() {
    }

    /**
     * Adds the entries below fileSet to writer, each with prefix in front of its path in the
     * tree. Directories that exist in the tree only take their time from tempDir.
     *
     * @param prefix      the archive path of fileSet, with or without a trailing separator; ""
     *                    for the archive root
     * @param directories whether directories get entries of their own
     * @param permissions chooses the mode of each entry of a file set; null keeps the modes of the
     *                    tree
     * @param separator   the separator of archive paths
     */
    public static void writeFileSet(ArchiveWriter writer, ResourceTree fileSet, String prefix, boolean directories, @Nullable PermissionProvider permissions,
                                    ArchiveWriter.Config config, char separator, File tempDir) throws IOException, InterruptedException {
        String base = prefix.isEmpty() || prefix.endsWith("/") || prefix.endsWith("\\") ? prefix : prefix + separator;
        for (ResourceTree child : fileSet.getChildren()) {
            add(writer, child, base, directories, permissions, config, separator, tempDir);
        }
    }

    /**
     * The same as writeFileSet, for copying a tree into a directory writer.
     */
    public static void copyFileSet(ArchiveWriter writer, ResourceTree fileSet, String prefix, boolean directories, @Nullable PermissionProvider permissions,
                                   ArchiveWriter.Config config, char separator, File tempDir) throws IOException, InterruptedException {
        writeFileSet(writer, fileSet, prefix, directories, permissions, config, separator, tempDir);
    }

    /**
     * Runs processor on the files below fileSet now (permissions as for writeFileSet), as an archive writer would when they are
     * added; files the processor replaces, e.g. by signed copies, are replaced in the tree.
     */
    public static void applyProcessor(ArchiveWriter.Processor processor, @Nullable PermissionProvider permissions, ResourceTree fileSet) throws IOException {
        for (ResourceTree child : fileSet.getChildren()) {
            if (child.isDirectory()) {
                applyProcessor(processor, permissions, child);
            } else if (child.getFile() != null) {
                FileEntry entry = new FileEntry(child.getPath(), permissions != null ? permissions.getMode((FileSet) child) : child.getMode(), child.getFile());
                processor.process(entry, child.getFile());
                if (entry.getFile() != null && !entry.getFile().equals(child.getFile())) {
                    child.setFile(entry.getFile());
                }
            }
        }
    }

    private static void add(ArchiveWriter writer, ResourceTree node, String base, boolean directories, @Nullable PermissionProvider permissions,
                            ArchiveWriter.Config config, char separator, File tempDir) throws IOException, InterruptedException {
        if (config.isCanceled()) {
            throw new InterruptedException("The build has been cancelled.");
        }
        String path = base + node.getName();
        int mode = permissions != null ? permissions.getMode((FileSet) node) : node.getMode();
        if (node.isDirectory()) {
            if (directories) {
                writer.addEntry(new FileEntry(path + separator, mode, tempDir));
            }
            for (ResourceTree child : node.getChildren()) {
                add(writer, child, path + separator, directories, permissions, config, separator, tempDir);
            }
        } else if (node.getFile() != null) {
            writer.addEntry(new FileEntry(path, mode, node.getFile()));
        }
    }
}

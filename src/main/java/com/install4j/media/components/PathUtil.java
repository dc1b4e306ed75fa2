package com.install4j.media.components;

import com.install4j.archive.ArchiveVisitor;
import com.install4j.archive.ArchiveWriter;
import com.install4j.archive.FileEntry;
import com.install4j.archive.PackageArchiveWriter;
import com.install4j.config.files.FileOptions;
import com.install4j.jrebundle.JarConfig;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Writes installation trees into archives.
 */
public final class PathUtil {
    private PathUtil() {
    }

    /**
     * Adds the entries below component to writer, each with prefix in front of its path in the
     * tree. With includeEntry, the component's own entry is added first, unless it is the root. Directories that exist in the tree
     * only take their time from outputDir. Files that are never overwritten are registered as
     * configuration files of a package.
     *
     * @param prefix    the archive path of component, ending with separator or empty
     * @param separator the separator of archive paths
     * @param filter    maps the tree paths (with '/') of the entries and leaves out those it
     *                  maps to null; null keeps all
     */
    public static void addComponent(ArchiveWriter writer, MediaComponent component, String prefix, boolean includeEntry, ComponentSet componentSet,
                                    JarConfig config, char separator, File outputDir, @Nullable ArchiveVisitor.Filter filter) throws IOException, InterruptedException {
        if (includeEntry && !component.getPath().isEmpty()) {
            addEntry(writer, component, prefix, componentSet, config, separator, outputDir, filter);
            return;
        }
        for (MediaComponent child : component.getChildren()) {
            addEntry(writer, child, prefix, componentSet, config, separator, outputDir, filter);
        }
    }

    private static void addEntry(ArchiveWriter writer, MediaComponent component, String prefix, ComponentSet componentSet,
                                 JarConfig config, char separator, File outputDir, @Nullable ArchiveVisitor.Filter filter) throws IOException, InterruptedException {
        if (config.isCanceled()) {
            throw new InterruptedException("The build has been cancelled.");
        }
        if (!componentSet.isIncluded(component)) {
            return;
        }
        String treePath = filter != null ? filter.check(component.getPath()) : component.getPath();
        if (treePath == null) {
            return;
        }
        String path = prefix + treePath.replace('/', separator);
        if (component.isDirectory()) {
            writer.addEntry(new FileEntry(path + separator, componentSet.getDirectoryMode(component), outputDir));
            for (MediaComponent child : component.getChildren()) {
                addEntry(writer, child, prefix, componentSet, config, separator, outputDir, filter);
            }
        } else {
            writer.addEntry(new FileEntry(path, component.getMode(), component.getFile()));
            FileOptions options = component.getOptions();
            if (options != null && options.isConfigFile() && writer instanceof PackageArchiveWriter) {
                ((PackageArchiveWriter) writer).addConfigFile(path);
            }
        }
    }
}

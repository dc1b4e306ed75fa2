package com.install4j.build.common;

import com.install4j.media.components.MediaComponent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A tree of files that a macOS media file writes: the installation, an application bundle or
 * the top level of a disk image. Files point at the file on the build machine that supplies them;
 * directories may exist in the tree only. Paths use '/' and are relative to the node they are
 * given to.
 */
public class ResourceTree {
    public static final int FILE_MODE = 0644;
    public static final int EXECUTABLE_MODE = 0755;

    private final String name;
    @Nullable
    private final ResourceTree parent;
    @Nullable
    private File file;
    private final boolean directory;
    private final Map<String, ResourceTree> children = new LinkedHashMap<>();
    private final int mode;

    protected ResourceTree(String name, @Nullable ResourceTree parent, @Nullable File file, boolean directory, int mode) {
        this.name = name;
        this.parent = parent;
        this.file = file;
        this.directory = directory;
        this.mode = mode;
    }

    /**
     * An empty tree.
     */
    public static ResourceTree createRoot() {
        return new ResourceTree("", null, null, true, EXECUTABLE_MODE);
    }

    /**
     * The same as createRoot, under the name the installer media use.
     */
    public static ResourceTree create() {
        return createRoot();
    }

    public String getName() {
        return name;
    }

    /**
     * The path from the root, e.g. "lib/app.jar"; "" for the root.
     */
    public String getPath() {
        if (parent == null) {
            return "";
        }
        String parentPath = parent.getPath();
        return parentPath.isEmpty() ? name : parentPath + "/" + name;
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * The file on the build machine; null for a directory that exists in the tree only.
     */
    @Nullable
    public File getFile() {
        return file;
    }

    /**
     * Points the entry at another file, e.g. a signed copy.
     */
    public void setFile(File file) {
        this.file = file;
    }

    public int getMode() {
        return mode;
    }

    public Collection<ResourceTree> getChildren() {
        return Collections.unmodifiableCollection(children.values());
    }

    /**
     * The files directly below this directory.
     */
    public List<File> getFiles() {
        List<File> files = new ArrayList<>();
        for (ResourceTree child : children.values()) {
            if (!child.directory && child.file != null) {
                files.add(child.file);
            }
        }
        return files;
    }

    /**
     * The entry at the relative path; null if there is none.
     */
    @Nullable
    public ResourceTree findChild(String path) {
        ResourceTree current = this;
        for (String part : split(path)) {
            current = current.children.get(part);
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    /**
     * The directory at the relative path, created with its parents where missing.
     */
    public ResourceTree getDirectory(String path) {
        ResourceTree current = this;
        for (String part : split(path)) {
            ResourceTree child = current.children.get(part);
            if (child == null) {
                child = current.newNode(part, null, true, EXECUTABLE_MODE);
                current.children.put(part, child);
            } else if (!child.directory) {
                throw new IllegalArgumentException(child.getPath() + " is a file, not a directory");
            }
            current = child;
        }
        return current;
    }

    /**
     * Adds a file at the relative path with the given mode, replacing an entry of the same path.
     */
    public ResourceTree putFile(String path, File file, int mode) {
        String[] parts = split(path);
        if (parts.length == 0) {
            throw new IllegalArgumentException("empty path for " + file);
        }
        ResourceTree dir = this;
        for (int i = 0; i < parts.length - 1; i++) {
            dir = dir.getDirectory(parts[i]);
        }
        ResourceTree child = dir.newNode(parts[parts.length - 1], file, false, mode);
        dir.children.put(child.name, child);
        return child;
    }

    /**
     * Adds a data file (mode 0644).
     */
    public ResourceTree putFile(String path, File file) {
        return putFile(path, file, FILE_MODE);
    }

    /**
     * The same as putFile, under the name the installer media use.
     */
    public ResourceTree add(String path, File file) {
        return putFile(path, file);
    }

    /**
     * Adds a file that is executable (mode 0755) unless executable is false.
     */
    public ResourceTree addFile(String path, File file, boolean executable) {
        return putFile(path, file, executable ? EXECUTABLE_MODE : FILE_MODE);
    }

    /**
     * Adds the files of an installation tree of the build below this directory, with their
     * modes.
     */
    public void addComponent(MediaComponent component) {
        for (MediaComponent child : component.getChildren()) {
            if (child.isDirectory()) {
                getDirectory(child.getName()).addComponent(child);
            } else if (child.getFile() != null) {
                putFile(child.getName(), child.getFile(), child.getMode());
            }
        }
    }

    /**
     * Adds the files below a directory of the build machine; files that are executable there
     * get mode 0755, the others 0644.
     */
    public void addDirectory(File sourceDir) {
        File[] files = sourceDir.listFiles();
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File child : files) {
                if (child.isDirectory()) {
                    getDirectory(child.getName()).addDirectory(child);
                } else {
                    putFile(child.getName(), child, child.canExecute() ? EXECUTABLE_MODE : FILE_MODE);
                }
            }
        }
    }

    /**
     * A new entry below this directory; subclasses make entries of their own type.
     */
    protected ResourceTree newNode(String name, @Nullable File file, boolean directory, int mode) {
        return new ResourceTree(name, this, file, directory, mode);
    }

    private static String[] split(String path) {
        String normalized = path.replace('\\', '/');
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized.isEmpty() ? new String[0] : normalized.split("/+");
    }

    @Override
    public String toString() {
        return getPath();
    }
}

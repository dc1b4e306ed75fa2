package com.install4j.media.components;

import com.install4j.config.files.FileOptions;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A file or directory of a media file's installation tree. Files point at the file on the build
 * machine that supplies them; directories may exist in the tree only. Paths use '/' and are
 * relative to the root of the tree.
 */
public class MediaComponent {
    public static final int FILE_MODE = 0644;
    public static final int EXECUTABLE_MODE = 0755;
    public static final int DIRECTORY_MODE = 0755;

    private final String name;
    @Nullable
    private final MediaComponent parent;
    @Nullable
    private final File file;
    private final boolean directory;
    private final Map<String, MediaComponent> children = new LinkedHashMap<>();
    private int mode;
    @Nullable
    private FileOptions options;

    private MediaComponent(String name, @Nullable MediaComponent parent, @Nullable File file, boolean directory, int mode) {
        this.name = name;
        this.parent = parent;
        this.file = file;
        this.directory = directory;
        this.mode = mode;
    }

    /**
     * An empty tree.
     */
    public static MediaComponent createRoot() {
        return new MediaComponent("", null, null, true, DIRECTORY_MODE);
    }

    public String getName() {
        return name;
    }

    /**
     * The root of the tree this entry belongs to.
     */
    public MediaComponent getRoot() {
        return parent == null ? this : parent.getRoot();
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
     * The length of a file, or the total length of the files below a directory.
     */
    public long getSize() {
        if (!directory) {
            return file != null ? file.length() : 0;
        }
        long size = 0;
        for (MediaComponent child : children.values()) {
            size += child.getSize();
        }
        return size;
    }

    /**
     * The Unix mode, e.g. 0644.
     */
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Nullable
    public FileOptions getOptions() {
        return options;
    }

    public void setOptions(@Nullable FileOptions options) {
        this.options = options;
    }

    public Collection<MediaComponent> getChildren() {
        return Collections.unmodifiableCollection(children.values());
    }

    /**
     * The entry at the relative path, with or without a trailing '/'; null if there is none.
     */
    @Nullable
    public MediaComponent getChild(String path) {
        MediaComponent current = this;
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
    public MediaComponent getDirectory(String path) {
        MediaComponent current = this;
        for (String part : split(path)) {
            MediaComponent child = current.children.get(part);
            if (child == null) {
                child = new MediaComponent(part, current, null, true, DIRECTORY_MODE);
                current.children.put(part, child);
            } else if (!child.directory) {
                throw new IllegalArgumentException(child.getPath() + " is a file, not a directory");
            }
            current = child;
        }
        return current;
    }

    /**
     * Adds a file with mode 0644 at the relative path, replacing an entry of the same path.
     */
    public MediaComponent addFile(String path, File file) {
        return addFile(path, file, FILE_MODE);
    }

    /**
     * Adds a generated launcher, executable unless executable is false.
     */
    public MediaComponent addLauncherFile(String path, File file, boolean executable) {
        return addFile(path, file, executable ? EXECUTABLE_MODE : FILE_MODE);
    }

    public MediaComponent addFile(String path, File file, int mode) {
        String normalized = path.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        MediaComponent dir = slash < 0 ? this : getDirectory(normalized.substring(0, slash));
        String fileName = normalized.substring(slash + 1);
        MediaComponent child = new MediaComponent(fileName, dir, file, false, mode);
        dir.children.put(fileName, child);
        return child;
    }

    /**
     * Adds a directory of the build machine with all its files below the relative path. Files
     * get fileMode, plus the execute bits when they are executable on the build machine.
     */
    public MediaComponent addDirectoryContents(String path, File sourceDir, int fileMode) {
        MediaComponent dir = getDirectory(path);
        File[] files = sourceDir.listFiles();
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File child : files) {
                if (child.isDirectory()) {
                    dir.addDirectoryContents(child.getName(), child, fileMode);
                } else {
                    dir.addFile(child.getName(), child, child.canExecute() ? fileMode | 0111 : fileMode);
                }
            }
        }
        return dir;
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

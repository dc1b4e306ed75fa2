package com.welneria.internal.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * File operations: copy, delete trees, read, path normalization.
 */
public final class FileUtil {
    private FileUtil() {
    }

    /**
     * Deletes a file or a directory with all its contents. Symbolic links are deleted, not
     * followed. Files that cannot be deleted are left in place.
     *
     * @return true if nothing is left at the path
     */
    public static boolean deleteRecursively(File file) {
        Path root = file.toPath();
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            return true;
        }
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
                    path.toFile().delete();
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path path, IOException e) {
                    path.toFile().delete();
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException e) {
                    dir.toFile().delete();
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        return !Files.exists(root, LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Copies the contents and attributes (such as the modification time) of a file, replacing the
     * target if it exists.
     */
    public static void copyFile(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    public static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Absolute, with "." and ".." segments removed; symbolic links are not resolved, so two
     * normalized files are equal exactly when their paths are.
     */
    public static File normalize(File file) {
        return file.toPath().toAbsolutePath().normalize().toFile();
    }

    /**
     * The file as a path relative to the base directory, with ".." segments where needed:
     * /p/lib/x.jar against /p/app gives ../lib/x.jar. A file on another root (such as another
     * Windows drive) cannot be made relative and is returned as an absolute file.
     */
    public static File getRelativeFile(File file, File baseDir) {
        Path path = normalize(file).toPath();
        Path base = normalize(baseDir).toPath();
        if (path.getRoot() == null || !path.getRoot().equals(base.getRoot())) {
            return path.toFile();
        }
        Path relative = base.relativize(path);
        return relative.toString().isEmpty() ? new File(".") : relative.toFile();
    }

    /**
     * The canonical file, or the normalized absolute file if the canonical path cannot be
     * determined.
     */
    public static File getCanonicalFile(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return normalize(file);
        }
    }

    /**
     * Rounds a non-negative value up to the next multiple: roundUp(1001, 8) is 1008.
     */
    public static long roundUp(long value, long multiple) {
        return (value + multiple - 1) / multiple * multiple;
    }
}

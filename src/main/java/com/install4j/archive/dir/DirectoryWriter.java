/*
 * Materializes the entries as real files below targetDir. One pass over getEntries creates each
 * entry's parents, replaces any existing path with a symlink, and copies file contents with their
 * mode and modification time. Directories are created in that pass, but their modes and times are
 * collected and applied in a second pass in reverse order. IsoArchiveWriter uses it to stage the
 * tree that xorriso reads.
 */
package com.install4j.archive.dir;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveEntry;
import com.install4j.archive.BaseArchiveWriter;
import com.install4j.archive.FileEntry;
import com.install4j.archive.SymlinkEntry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Writes the entries as files into a directory instead of an archive: directories are created,
 * files copied, symlinks created. Modes are applied where the file system keeps POSIX permissions.
 */
public class DirectoryWriter extends BaseArchiveWriter {
    /**
     * Bit i of a mode maps to PERMISSION_BITS[i]; 0755 sets bits 0, 2, 3, 5, 6, 7 and 8, giving
     * owner rwx and group and others rx.
     */
    private static final PosixFilePermission[] PERMISSION_BITS = {
            PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
            PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
            PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ};

    private final File targetDir;

    public DirectoryWriter(File targetDir, ProgressRange progress, Config config, Log log) {
        super(progress, config, log, false);
        this.targetDir = targetDir;
    }

    public File getTargetDir() {
        return targetDir;
    }

    @Override
    public void finish() throws IOException, InterruptedException {
        Files.createDirectories(targetDir.toPath());
        // This list and directoryModes are parallel: index i of both describes the same directory.
        List<File> directories = new ArrayList<>();
        List<Integer> directoryModes = new ArrayList<>();
        for (ArchiveEntry entry : getEntries()) {
            checkCanceled();
            Path target = resolve(entry.getPath());
            // Parents are created for every entry, so entries need no explicit parent directory
            // entries.
            Files.createDirectories(target.getParent());
            if (entry instanceof SymlinkEntry) {
                verbose("Creating link " + entry.getPath());
                // createSymbolicLink fails if the path exists, so an old file or link is removed
                // first.
                Files.deleteIfExists(target);
                Files.createSymbolicLink(target, Paths.get(((SymlinkEntry) entry).getLinkTarget()));
                continue;
            }
            File file = entry.getFile();
            // Non-symlink entries whose file is null or missing are skipped without a message.
            if (file == null || !file.exists()) {
                continue;
            }
            verbose("Writing " + entry.getPath());
            if (file.isDirectory()) {
                Files.createDirectories(target);
                // modes and times of directories are set last, so that a read-only directory can
                // still be filled
                directories.add(target.toFile());
                directoryModes.add(entry.getMode());
            } else if (entry instanceof FileEntry) {
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target.toFile()))) {
                    copyEntryData((FileEntry) entry, file, out);
                }
                applyMode(target, entry.getMode());
                target.toFile().setLastModified(getModificationTime(file));
            }
        }
        // Runs backwards so directories added later, usually children, get their modes before an
        // earlier parent can lose write or search permission.
        for (int i = directories.size() - 1; i >= 0; i--) {
            applyMode(directories.get(i).toPath(), directoryModes.get(i));
            // Directories take the writer's timestamp, or the current time, rather than the
            // source's time; setting it after all files are written keeps file creation from
            // changing it.
            directories.get(i).setLastModified(getTimestamp() > 0 ? getTimestamp() : System.currentTimeMillis());
        }
    }

    private Path resolve(String path) {
        // Backslashes become slashes and leading slashes are stripped, so "\\opt\\app" and
        // "/opt/app" both resolve to "opt/app" below targetDir.
        String relative = path.replace('\\', '/');
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        return targetDir.toPath().toAbsolutePath().resolve(relative).normalize();
    }

    private static void applyMode(Path path, int mode) throws IOException {
        // Without a POSIX view only the executable flag is set, taken from the owner execute bit
        // 0100.
        if (Files.getFileAttributeView(path, PosixFileAttributeView.class) == null) {
            path.toFile().setExecutable((mode & 0100) != 0);
            return;
        }
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < PERMISSION_BITS.length; i++) {
            if ((mode & (1 << i)) != 0) {
                permissions.add(PERMISSION_BITS[i]);
            }
        }
        Files.setPosixFilePermissions(path, permissions);
    }
}

/*
 * Streams a gzip-compressed TAR archive into a target directory one entry at a time. A
 * caller-supplied mapper gives each entry's relative path, and a handler creates symbolic links.
 * Regular files are recorded by archive name as they are written, so that a later hard-link entry
 * can be copied from the file already on disk.
 */
package com.install4j.runtime.beans.actions.files;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.jetbrains.annotations.NotNull;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Extracts gzip-compressed TAR archives.
 */
public class ExtractTarFileAction extends AbstractExtractArchiveAction {

    /**
     * Creates symbolic links as symbolic links of the file system.
     */
    public static final SymlinkHandler DEFAULT_SYMLINK_HANDLER = (linkTarget, file) -> {
        // A file or link already at the path is removed first, because createSymbolicLink fails
        // when the path exists.
        Files.deleteIfExists(file.toPath());
        Files.createSymbolicLink(file.toPath(), Paths.get(linkTarget));
    };

    /**
     * Extracts the archive into the target directory, placing each entry where the mapper says. Executable
     * permissions are kept, symbolic links are passed to the symlink handler and hard links are copied.
     */
    public static void extract(@NotNull File archiveFile, @NotNull File targetDir, @NotNull TarEntryMapper entryMapper, @NotNull SymlinkHandler symlinkHandler) throws IOException {
        // Maps archive entry names to the files written for them; hard-link entries look up their
        // targets here by link name.
        Map<String, File> extractedFiles = new HashMap<>();
        try (InputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(archiveFile)));
             TarArchiveInputStream tarIn = new TarArchiveInputStream(in)) {
            TarArchiveEntry entry;
            while ((entry = tarIn.getNextEntry()) != null) {
                String path = entryMapper.mapEntry(entry);
                // An empty mapped path is skipped like null, since it would address the target
                // directory itself.
                if (path == null || path.isEmpty()) {
                    continue;
                }
                File file = new File(targetDir, path);
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parents are created here because archives need not list directory entries before
                // their files.
                file.getParentFile().mkdirs();
                if (entry.isSymbolicLink()) {
                    symlinkHandler.handle(entry.getLinkName(), file);
                    continue;
                }
                if (entry.isLink()) {
                    File linkedFile = extractedFiles.get(entry.getLinkName());
                    // A hard link whose target was not extracted earlier in the stream, e.g.
                    // because the mapper skipped it, is left out.
                    if (linkedFile == null) {
                        continue;
                    }
                    Files.copy(linkedFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else if (entry.isFile()) {
                    Files.copy(tarIn, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    extractedFiles.put(entry.getName(), file);
                } else {
                    continue;
                }
                // Any of the three execute bits, e.g. in mode 0744, makes the file executable for
                // all users.
                if ((entry.getMode() & 0111) != 0) {
                    file.setExecutable(true, false);
                }
            }
        }
    }

    /**
     * Creates a symbolic link found in an archive.
     */
    public interface SymlinkHandler {
        void handle(String linkTarget, @NotNull File file) throws IOException;
    }
}

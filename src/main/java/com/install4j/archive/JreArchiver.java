/*
 * Feeds a JRE, given as a directory or a gzipped tar bundle, into an ArchiveWriter. archive builds
 * one Target that holds the writer and settings and sets its byte total. It then walks either the
 * directory tree (sorted and recursive) or the tar stream, extracting each tar entry into tempDir
 * so it can be added as a file. Both walks hand each entry to Target.add, which checks for
 * cancellation, informs the listener, maps the path through the filter, creates a symlink or file
 * entry and advances progress.
 */
package com.install4j.archive;

import com.welneria.internal.util.ProgressRange;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.jetbrains.annotations.Nullable;

/**
 * Adds a JRE to a media archive. The JRE is a directory or a JRE bundle (.tar.gz), whose files are
 * extracted into a temporary directory first. Every bundle path is shown to the listener and mapped
 * by the filter; kept entries go below the prefix, with '/' replaced by the separator. Files get
 * the default mode, executables and directories additionally the execute bits matching its read
 * bits.
 */
public final class JreArchiver {
    private static final int BUFFER_SIZE = 65536;

    private JreArchiver() {
    }

    /**
     * In the directory walk a directory is always added before its children; the boolean that
     * writer.addEntry returns for a duplicate path is not checked.
     */
    public static void archive(ArchiveWriter writer, File jre, String prefix, File tempDir, char separator, ProgressRange progress,
                               ArchiveWriter.Log log, ArchiveWriter.Config config, @Nullable ArchiveVisitor.Listener listener,
                               @Nullable ArchiveVisitor.Filter filter, int defaultFileMode) throws IOException, InterruptedException {
        log.verbose("Adding JRE " + jre);
        Target target = new Target(writer, prefix, separator, progress, log, config, listener, filter, defaultFileMode);
        if (jre.isDirectory()) {
            // The total uses the same unit the walk later counts: lengths of regular files,
            // without symlinks, for a directory, and compressed bytes for a bundle.
            target.total = sizeOf(jre);
            addDirectory(target, jre, "");
        } else {
            target.total = jre.length();
            addBundle(target, jre, tempDir);
        }
        // Forces the end of the range, because the counted sizes can stop short of the total, for
        // example when bytes of the gzip stream remain after the last file.
        log.setProgress(null, progress.scale(1f));
    }

    private static long sizeOf(File dir) {
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Symlinks are not followed, so a linked directory is neither counted twice nor
                // walked in a loop; addDirectory passes size 0 for them as well.
                if (Files.isSymbolicLink(child.toPath())) {
                    continue;
                }
                size += child.isDirectory() ? sizeOf(child) : child.length();
            }
        }
        return size;
    }

    private static void addDirectory(Target target, File dir, String relativeDir) throws IOException, InterruptedException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        // Sorting makes the entry order independent of the order in which the file system lists
        // the children.
        Arrays.sort(children);
        for (File child : children) {
            String path = relativeDir + child.getName();
            Path childPath = child.toPath();
            if (Files.isSymbolicLink(childPath)) {
                // The symlink test comes first because isDirectory follows links; the link is
                // added with its target text and is not descended into.
                target.add(path, null, Files.readSymbolicLink(childPath).toString(), false, 0);
            } else if (child.isDirectory()) {
                // Child paths are built with '/' on every platform, e.g. "lib/server/libjvm.so";
                // Target replaces it later.
                target.add(path, child, null, false, 0);
                addDirectory(target, child, path + "/");
            } else {
                target.add(path, child, null, isExecutable(child), child.length());
            }
        }
    }

    private static boolean isExecutable(File file) throws IOException {
        Path path = file.toPath();
        // Where POSIX attributes exist, the owner execute bit decides. Elsewhere, such as on
        // Windows, a name rule marks every file in a bin directory plus jspawnhelper and jexec.
        if (Files.getFileAttributeView(path, PosixFileAttributeView.class) != null) {
            return Files.getPosixFilePermissions(path).contains(PosixFilePermission.OWNER_EXECUTE);
        }
        String name = file.getName();
        return file.getParentFile().getName().equals("bin") || name.equals("jspawnhelper") || name.equals("jexec");
    }

    private static void addBundle(Target target, File bundle, File tempDir) throws IOException, InterruptedException {
        // A one-element array lets the anonymous stream update the count. The count is compressed
        // bytes pulled from the bundle, read-ahead included, and Math.max keeps the -1 returned at
        // end of stream from lowering it.
        long[] read = new long[1];
        InputStream counting = new FileInputStream(bundle) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int count = super.read(b, off, len);
                read[0] += Math.max(count, 0);
                return count;
            }
        };
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(new BufferedInputStream(counting, BUFFER_SIZE)))) {
            long reported = 0;
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                // "./jre/bin/" becomes "jre/bin"; the root entry "./" becomes empty and is
                // skipped.
                String path = normalize(entry.getName());
                if (path.isEmpty()) {
                    continue;
                }
                File file = new File(tempDir, path);
                if (entry.isSymbolicLink()) {
                    target.add(path, null, entry.getLinkName(), false, 0);
                } else if (entry.isDirectory()) {
                    file.mkdirs();
                    target.add(path, file, null, false, 0);
                } else {
                    // Parents are created because a tar can list a file before the entry for its
                    // directory.
                    file.getParentFile().mkdirs();
                    if (entry.isLink()) {
                        // A hard link is copied from the target file extracted earlier, so that
                        // target must come earlier in the tar or the copy fails. The copy is added
                        // as an independent file.
                        Files.copy(new File(tempDir, normalize(entry.getLinkName())).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        try (OutputStream out = new FileOutputStream(file)) {
                            // transferTo copies only the current entry's data, because the tar
                            // stream signals the end of each entry.
                            tar.transferTo(out);
                        }
                    }
                    // Any execute bit in the tar mode, as in 0755 or 0700, marks the file
                    // executable. The size is the compressed bytes read since the previous file,
                    // so bytes read for directories and links are counted with the next file.
                    target.add(path, file, null, (entry.getMode() & 0111) != 0, read[0] - reported);
                    reported = read[0];
                }
            }
        }
    }

    private static String normalize(String name) {
        String result = name;
        while (result.startsWith("./") || result.startsWith("/")) {
            result = result.substring(result.startsWith("./") ? 2 : 1);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        // A single "." also names the root, so it becomes empty as well.
        return result.equals(".") ? "" : result;
    }

    /**
     * Where the entries go, with the settings of one archive call.
     */
    private static class Target {
        private final ArchiveWriter writer;
        private final String prefix;
        private final char separator;
        private final ProgressRange progress;
        private final ArchiveWriter.Log log;
        private final ArchiveWriter.Config config;
        @Nullable
        private final ArchiveVisitor.Listener listener;
        @Nullable
        private final ArchiveVisitor.Filter filter;
        private final int fileMode;
        /**
         * Adds an execute bit wherever there is a read bit: for 0644, 0444 >> 2 is 0111, which
         * gives 0755; for 0640 the result is 0750.
         */
        private final int executableMode;
        /**
         * total and done share one unit for each call: file bytes for a directory, compressed
         * bytes for a bundle.
         */
        private long total;
        private long done;

        Target(ArchiveWriter writer, String prefix, char separator, ProgressRange progress, ArchiveWriter.Log log, ArchiveWriter.Config config,
               @Nullable ArchiveVisitor.Listener listener, @Nullable ArchiveVisitor.Filter filter, int fileMode) {
            this.writer = writer;
            this.prefix = prefix;
            this.separator = separator;
            this.progress = progress;
            this.log = log;
            this.config = config;
            this.listener = listener;
            this.filter = filter;
            this.fileMode = fileMode;
            this.executableMode = fileMode | ((fileMode & 0444) >> 2);
        }

        void add(String path, @Nullable File file, @Nullable String linkTarget, boolean executable, long size) throws IOException, InterruptedException {
            if (config.isCanceled()) {
                throw new ArchiveCanceledException();
            }
            // The listener sees each path it accepts before the filter runs, including paths the
            // filter then drops.
            if (listener != null && listener.accepts(path)) {
                listener.visit(path, file, linkTarget);
            }
            String mapped = filter == null ? path : filter.check(path);
            // A null or empty mapping leaves the entry out. The prefix is put in front as it
            // stands, so it carries its own separator: prefix "jre/" and mapped "bin/java" give
            // "jre/bin/java".
            if (mapped != null && !mapped.isEmpty()) {
                String archivePath = prefix + mapped.replace('/', separator);
                if (linkTarget != null) {
                    // Symlinks always get mode 0777, whatever the default mode is.
                    writer.addEntry(new SymlinkEntry(archivePath, 0777, linkTarget));
                } else if (file != null) {
                    // Directories always get executableMode, which sets the execute bits needed to
                    // enter them.
                    writer.addEntry(new FileEntry(archivePath, file.isDirectory() || executable ? executableMode : fileMode, file));
                }
            }
            // Progress advances even for entries the filter dropped, because their bytes are part
            // of the total.
            done += size;
            // A zero total, for example an empty directory, skips reporting and the division;
            // archive still reports completion at the end.
            if (total > 0) {
                log.setProgress(null, progress.scale(Math.min(1f, (float) done / total)));
            }
        }
    }
}

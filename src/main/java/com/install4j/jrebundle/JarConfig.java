package com.install4j.jrebundle;

import com.install4j.archive.ArchiveWriter;
import com.install4j.config.ProjectConfig;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.melmedor.ProgressCallback;
import com.welneria.internal.io.StreamCopier;
import com.welneria.internal.util.ProgressRange;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The settings of a running build as the media builders read them: extension values (compiler
 * variables "sys.ext.NAME" or system properties "install4j.NAME"), whether checksums are made and
 * the build's cancellation.
 */
public class JarConfig implements ArchiveWriter.Config {
    private final MediaFileBuilder builder;

    public JarConfig(MediaFileBuilder builder) {
        this.builder = builder;
    }

    public MediaFileBuilder getBuilder() {
        return builder;
    }

    public ProjectConfig getProjectConfig() {
        return builder.getSettings().getConfig();
    }

    public ProjectConfig getProject() {
        return getProjectConfig();
    }

    public String getProperty(String name, @Nullable String defaultValue) {
        return getString(name, defaultValue);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return builder.getExtensionBoolean(name, defaultValue);
    }

    public String getString(String name, @Nullable String defaultValue) {
        return builder.getExtensionValue(name, defaultValue);
    }

    /**
     * Whether the MD5 checksums of the media files are written.
     */
    public boolean isDigestEnabled() {
        return builder.isMd5SumsEnabled();
    }

    /**
     * Whether the SHA-256 checksums of the media files are written.
     */
    public boolean isSecondaryDigestEnabled() {
        return builder.isSha256SumsEnabled();
    }

    /**
     * The digest that archive writers keep for every entry, set with the extension value
     * "archiveDigest" (e.g. "SHA-256"); null for none.
     */
    @Nullable
    public String getArchiveSettings() {
        String algorithm = getString("archiveDigest", "");
        return algorithm.isEmpty() ? null : algorithm;
    }

    public File getBuildUuidFile() throws IOException {
        return builder.getBuildUuidFile();
    }

    /**
     * The start of the build, used as the time of all archive entries; 0 when timing is
     * skipped.
     */
    public long getStartTime() {
        return builder.getStartTime();
    }

    @Override
    public boolean isCanceled() {
        return builder.isCanceled();
    }

    /**
     * Throws when the build was cancelled.
     */
    public void checkCanceled() throws InterruptedException {
        builder.checkCancelled();
    }

    /**
     * Reports copying totalBytes into range of log's progress.
     */
    public ProgressTracker createProgressTracker(long totalBytes, ProgressCallback log, ProgressRange range) {
        MediaFileBuilder.ProgressForwarder forwarder = builder.createProgressListener(Math.max(1, totalBytes), log, range);
        return forwarder::progressPerformed;
    }

    public Packer getPacker() {
        return new Packer();
    }

    /**
     * Counts copied bytes for the progress display.
     */
    public interface ProgressTracker extends StreamCopier.ProgressListener {
    }

    /**
     * Compresses JAR files with the pack200 tool of a JDK up to version 13.
     */
    public class Packer {
        /**
         * Packs jar into target. Returns null, after a warning, if no pack200 tool is found or it
         * fails; the jar is then used as it is.
         */
        @Nullable
        public File pack(File jar, File target, ProgressCallback log, @Nullable String[] options) throws IOException, InterruptedException {
            File tool = findTool();
            if (tool == null) {
                log.log("[WARNING] pack200 was not found, " + jar.getName() + " is not packed", false);
                return null;
            }
            List<String> command = new ArrayList<>(Arrays.asList(tool.getPath(), "-g"));
            if (options != null) {
                command.addAll(Arrays.asList(options));
            }
            command.add(target.getPath());
            command.add(jar.getPath());
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            if (process.waitFor() != 0 || !target.isFile()) {
                log.log("[WARNING] pack200 failed for " + jar.getName() + ": " + output.trim(), false);
                return null;
            }
            log.log("Packed " + jar.getName(), true);
            return target;
        }

        @Nullable
        private File findTool() {
            String javaHome = System.getenv("JAVA_HOME");
            List<File> candidates = new ArrayList<>();
            if (javaHome != null) {
                candidates.add(new File(javaHome, "bin/pack200"));
            }
            candidates.add(new File(System.getProperty("java.home"), "bin/pack200"));
            String path = System.getenv("PATH");
            if (path != null) {
                for (String dir : path.split(File.pathSeparator)) {
                    candidates.add(new File(dir, "pack200"));
                }
            }
            for (File candidate : candidates) {
                if (candidate.isFile() && candidate.canExecute()) {
                    return candidate;
                }
            }
            return null;
        }
    }
}

package com.install4j.jdkdownload;

import com.install4j.codesign.SignatureProvider;
import com.install4j.config.ProjectConfig;
import com.install4j.config.media.MediaFile;
import com.install4j.launcher.Platform;
import com.install4j.output.FilteringLogger;
import com.melmedor.ProgressCallback;
import com.welneria.internal.util.ProgressRange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.EnumMap;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Builds one Unix medium of a small project the way the IDE's Build action does: a project file
 * with two files, a launcher and the medium, whose name and file name use a compiler variable,
 * built by MediaFileBuilder with the filtered log. The evaluation's build skips multi-platform
 * media, so those are built behind the licence gate, at the medium's own build step.
 */
public final class UnixMediaBuild {
    public static final String README = "Read me\n";

    private UnixMediaBuild() {
    }

    /**
     * Writes the project file with one medium: mediaElement is its element name, optionally
     * followed by attributes, e.g. {@code deb installDir="/opt/myapp"}; fileName may use variables.
     */
    public static File writeProject(Path dir, String mediaElement, String fileName) throws IOException {
        Files.createDirectories(dir.resolve("files"));
        Files.writeString(dir.resolve("files/README.txt"), README);
        Files.writeString(dir.resolve("files/tool.sh"), "#!/bin/sh\necho tool\n");
        File project = dir.resolve("app.install4j").toFile();
        Files.writeString(project.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<install4j version=\"8.0\" formatVersion=\"8\">\n"
                + "  <generalSettings fullName=\"My Application\" shortName=\"myapp\" version=\"1.0\" mediaDir=\"media\" />\n"
                + "  <compilerVariables><variable name=\"edition\" value=\"pro\" /></compilerVariables>\n"
                + "  <mediaSets><" + mediaElement + " id=\"7\" name=\"Medium ${compiler:edition}\" fileName=\"" + fileName + "\" /></mediaSets>\n"
                + "  <launchers><launcher id=\"20\" name=\"hello\" directory=\"bin\" type=\"CONSOLE\">\n"
                + "    <java mainClass=\"Hello\"><classPath><entry>lib/hello.jar</entry></classPath></java></launcher></launchers>\n"
                + "  <files><entry source=\"files/README.txt\" /><entry source=\"files/tool.sh\" target=\"bin\" mode=\"755\" /></files>\n"
                + "</install4j>\n");
        return project;
    }

    /**
     * Builds all media of the project as ExecutionView does and returns the log.
     */
    public static List<String> build(ProjectConfig project) throws Exception {
        List<String> log = new ArrayList<>();
        ProgressCallback sink = collect(log);
        ProjectConfig.setInstance(project);
        try {
            new MediaFileBuilder(project, new FilteringLogger(sink, new ProgressRange(0f, 1f), false), new BuildOptions(), null, new EnumMap<>(Platform.class)).execute();
        } finally {
            ProjectConfig.setInstance(null);
        }
        return log;
    }

    /**
     * Builds each medium of the project at its own build step, behind the licence gate: the
     * BuildContext that createBuildContext returns, prepared and built as
     * MediaFileBuilder.buildMediaFile does, into the project's media folder. Returns the files.
     */
    public static List<File> buildAtOwnStep(ProjectConfig project, Map<Platform, SignatureProvider> certificates) throws Exception {
        MediaFileBuilder builder = new MediaFileBuilder(project, collect(new ArrayList<>()), new BuildOptions(), null, certificates) {
            {
                // as the build's setup does before the media files are built
                createTempDirs();
            }
        };
        File outputDir = builder.resolvePath(project.getBuildSettings().getMediaDir(true));
        outputDir.mkdirs();
        List<File> files = new ArrayList<>();
        for (MediaFile mediaFile : project.getMediaFileSet().getMediaFiles()) {
            BuildContext context = mediaFile.createBuildContext(builder);
            context.setTempDir(Files.createTempDirectory("set").toFile());
            project.setCurrentContext(context);
            context.getSettingsSnapshot().applyDirectory(context.getDirectory());
            context.prepareBuild();
            File built = context.build(outputDir, new HashSet<>(), new ProgressRange(0f, 1f)).call();
            File file = new File(outputDir, built.getName());
            if (!built.equals(file)) {
                Files.move(built.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            files.add(file);
        }
        return files;
    }

    /**
     * A build log sink that keeps the lines.
     */
    public static ProgressCallback collect(List<String> log) {
        return new ProgressCallback() {
            public void logMessage(String message, boolean err) {
                log.add(message);
            }

            public void setProgress(String message, float progress) {
            }

            public void setStatus(String message) {
            }

            public void setDetail(String message) {
            }

            public void finish() {
            }

            public void setStep(int step) {
            }
        };
    }

    /**
     * Builds the medium at its own build step and returns it.
     */
    public static File buildMedium(Path dir, String mediaElement, String extension) throws Exception {
        File file = buildAtOwnStep(ProjectConfig.loadFromPath(writeProject(dir, mediaElement, "myapp_${compiler:edition}").getPath()), new EnumMap<>(Platform.class)).get(0);
        assertEquals("myapp_pro" + extension, file.getName());
        assertTrue(file.isFile(), file.getName());
        return file;
    }

    public static String hex(String algorithm, byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
    }

    /**
     * The entries of a gzipped tar by name; their contents go into contents.
     */
    public static Map<String, TarArchiveEntry> readTarGz(InputStream in, Map<String, String> contents) throws IOException {
        return readTar(new GzipCompressorInputStream(in), contents);
    }

    /**
     * The entries of an uncompressed tar by name; their contents go into contents.
     */
    public static Map<String, TarArchiveEntry> readTar(InputStream in, Map<String, String> contents) throws IOException {
        Map<String, TarArchiveEntry> entries = new LinkedHashMap<>();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(in)) {
            for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
                entries.put(entry.getName(), entry);
                contents.put(entry.getName(), new String(tar.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}

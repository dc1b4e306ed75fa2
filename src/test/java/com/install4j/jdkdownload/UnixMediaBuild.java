package com.install4j.jdkdownload;

import com.install4j.config.ProjectConfig;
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
 * built by MediaFileBuilder with the filtered log. The project reports the Multi-Platform
 * Edition, so the licence gate lets the medium through.
 */
public final class UnixMediaBuild {
    public static final String README = "Read me\n";

    private UnixMediaBuild() {
    }

    /**
     * The project as the program loads it, reporting the given edition.
     */
    public static class EditionProject extends ProjectConfig {
        private final boolean multiPlatform;

        public EditionProject(File file, boolean multiPlatform) throws Exception {
            this.multiPlatform = multiPlatform;
            loadFile(file, false);
        }

        @Override
        public boolean isMultiPlatform() {
            return multiPlatform;
        }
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
     * Builds the medium, checks that md5sums and sha256sums beside it describe it and returns it.
     */
    public static File buildMedium(Path dir, String mediaElement, String extension) throws Exception {
        build(new EditionProject(writeProject(dir, mediaElement, "myapp_${compiler:edition}"), true));
        File media = dir.resolve("media").toFile();
        File file = new File(media, "myapp_pro" + extension);
        assertTrue(file.isFile(), file.getName());
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals(hex("MD5", bytes) + " *" + file.getName(), Files.readString(new File(media, "md5sums").toPath()).trim());
        assertEquals(hex("SHA-256", bytes) + " *" + file.getName(), Files.readString(new File(media, "sha256sums").toPath()).trim());
        return file;
    }

    public static String hex(String algorithm, byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
    }

    /**
     * The entries of a gzipped tar by name; their contents go into contents.
     */
    public static Map<String, TarArchiveEntry> readTarGz(InputStream in, Map<String, String> contents) throws IOException {
        Map<String, TarArchiveEntry> entries = new LinkedHashMap<>();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(in))) {
            for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
                entries.put(entry.getName(), entry);
                contents.put(entry.getName(), new String(tar.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}

/*
 * Writes a small JDK-like archive and returns it. Under one top directory, the archive holds a
 * release file with the Java version, runtime version, system and architecture, followed by the
 * given files. The format is zip when the file name ends in .zip, and gzip-compressed tar for any
 * other name.
 */
package com.install4j.jdk;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Tiny JDK archives for the JDK provider stand-in: a top directory with a release file and the given
 * files, as .tar.gz or .zip by the file name.
 */
public class JdkArchives {
    /**
     * File keys are paths below the top directory; the map's iteration order sets the entry order.
     */
    public static File write(File folder, String fileName, String topDir, String javaVersion, String runtimeVersion, String osName, String osArch,
                             Map<String, byte[]> files) throws IOException {
        File file = new File(folder, fileName);
        // Each property becomes a quoted line ending in a newline, e.g. a Java version of 17 gives
        // JAVA_VERSION="17".
        String release = "JAVA_VERSION=\"" + javaVersion + "\"\nJAVA_RUNTIME_VERSION=\"" + runtimeVersion + "\"\nOS_NAME=\"" + osName + "\"\nOS_ARCH=\"" + osArch + "\"\n";
        try (OutputStream out = new FileOutputStream(file)) {
            // Any other name, such as one ending in .tar.gz, gives a gzip-compressed tar.
            if (fileName.endsWith(".zip")) {
                try (ZipOutputStream zip = new ZipOutputStream(out)) {
                    // Only file entries are written, with no directory entries; every name starts
                    // with the top directory and a slash.
                    zip.putNextEntry(new ZipEntry(topDir + "/release"));
                    zip.write(release.getBytes(StandardCharsets.UTF_8));
                    for (Map.Entry<String, byte[]> entry : files.entrySet()) {
                        zip.putNextEntry(new ZipEntry(topDir + "/" + entry.getKey()));
                        zip.write(entry.getValue());
                    }
                }
            } else {
                // Closing the tar stream also finishes the gzip stream under it.
                try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
                    addTarEntry(tar, topDir + "/release", release.getBytes(StandardCharsets.UTF_8));
                    for (Map.Entry<String, byte[]> entry : files.entrySet()) {
                        addTarEntry(tar, topDir + "/" + entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        return file;
    }

    private static void addTarEntry(TarArchiveOutputStream tar, String name, byte[] content) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        // The size goes into the tar header, so it must be set before the entry is put, and the
        // bytes written must match it.
        entry.setSize(content.length);
        // Octal 0755 marks every entry, the release file included, as readable and executable by
        // all.
        entry.setMode(0755);
        tar.putArchiveEntry(entry);
        tar.write(content);
        tar.closeArchiveEntry();
    }
}

/*
 * Builds the Windows archive and installer media from a generated project and checks them by
 * reading the output files back. Both tests go through build, which writes a project with the
 * given media element, builds it and returns media/myapp_pro plus the extension. entries then
 * lists the ZIP's names sorted, so they compare against TREE whatever order the archive stores
 * them in. The archive test also checks the checksum files and output list beside the archive, and
 * the installer test checks that the stub bytes come first.
 */
package com.install4j.media;

import com.install4j.Install4JApplication;
import com.install4j.config.ProjectConfig;
import com.install4j.jdkdownload.UnixMediaBuild;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The evaluation's build writes the Windows media through the media layout: a ZIP archive of the
 * installation, and the installer, which is the same archive behind the native installer stub.
 */
class WindowsMediaBuilderTest {
    /**
     * The expected entry names, already in sorted order so they can be compared directly with the
     * sorted list from entries; directory names end in a slash.
     */
    private static final List<String> TREE = List.of("myapp/", "myapp/.install4j/", "myapp/.install4j/build.uuid", "myapp/.install4j/i4jruntime.jar",
            "myapp/README.txt", "myapp/bin/", "myapp/bin/hello.exe", "myapp/bin/tool.sh");

    @Test
    void archiveHoldsTheInstallationWithChecksumsAndOutputList(@TempDir Path dir) throws Exception {
        File archive = build(dir, "windowsArchive", ".zip");

        assertEquals(TREE, entries(archive));
        File media = archive.getParentFile();
        byte[] bytes = Files.readAllBytes(archive.toPath());
        // Each checksum file holds one line: the hex digest, a space and an asterisk before the
        // archive name. trim drops the trailing line break.
        assertEquals(UnixMediaBuild.hex("MD5", bytes) + " *myapp_pro.zip", Files.readString(new File(media, "md5sums").toPath()).trim());
        assertEquals(UnixMediaBuild.hex("SHA-256", bytes) + " *myapp_pro.zip", Files.readString(new File(media, "sha256sums").toPath()).trim());
        assertTrue(Files.readString(new File(media, "output.txt").toPath()).contains("myapp_pro.zip"));
    }

    @Test
    void installerIsTheStubFollowedByTheArchive(@TempDir Path dir) throws Exception {
        File installer = build(dir, "windowsInstaller installDir=\"myapp\"", ".exe");

        byte[] stub = Files.readAllBytes(new File(Install4JApplication.getInstance().getInstallationDirectory(), "windows/installer.exe").toPath());
        byte[] start = new byte[stub.length];
        // Only the first stub.length bytes of the installer are compared with the stub; the
        // archive whose entries are checked below follows them.
        System.arraycopy(Files.readAllBytes(installer.toPath()), 0, start, 0, stub.length);
        assertArrayEquals(stub, start);
        assertEquals(TREE, entries(installer));
    }

    private static File build(Path dir, String mediaElement, String extension) throws Exception {
        // The file name pattern myapp_${compiler:edition} yields myapp_pro here, which is the name
        // the next line expects.
        List<String> log = UnixMediaBuild.build(ProjectConfig.loadFromPath(UnixMediaBuild.writeProject(dir, mediaElement, "myapp_${compiler:edition}").getPath()));
        File file = dir.resolve("media/myapp_pro" + extension).toFile();
        // The build log becomes the failure message, so a missing file comes with the output that
        // explains it.
        assertTrue(file.isFile(), String.join("\n", log));
        return file;
    }

    private static List<String> entries(File file) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                names.add(entry.getName());
            }
        }
        Collections.sort(names);
        return names;
    }
}

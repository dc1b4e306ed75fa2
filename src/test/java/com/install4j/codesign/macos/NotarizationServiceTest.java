/*
 * Uploads two disk images through NotarizationService against the xcrun program named by the
 * install4j.xcrun system property, rewrites one of them after its upload, then waits for the
 * results. The callback from UnixMediaBuild.collect puts each progress message into log, which the
 * test reads afterwards together with the xcrun program's record of stapled files. waitForResults
 * returning false reports that not every submission succeeded.
 */
package com.install4j.codesign.macos;

import com.install4j.config.ProjectConfig;
import com.install4j.jdkdownload.BuildOptions;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.install4j.jdkdownload.UnixMediaBuild;
import com.install4j.jrebundle.JarConfig;
import com.install4j.launcher.Platform;
import com.melmedor.ProgressCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs against the stand-in of xcrun in stubs/xcrun, which approves a submission while the file
 * keeps the content it was submitted with.
 */
class NotarizationServiceTest {
    @TempDir
    File dir;

    @Test
    void submitsPollsAndStaples() throws Exception {
        System.setProperty("install4j.xcrun", new File("stubs/xcrun/xcrun").getAbsolutePath());
        List<String> log = new ArrayList<>();
        ProgressCallback callback = UnixMediaBuild.collect(log);
        File approved = new File(dir, "approved.dmg");
        File changed = new File(dir, "changed.dmg");
        Files.writeString(approved.toPath(), "image 1");
        Files.writeString(changed.toPath(), "image 2");
        MediaFileBuilder builder = new MediaFileBuilder(new ProjectConfig(), callback, new BuildOptions(), null, new EnumMap<>(Platform.class));

        NotarizationService service = new NotarizationService(new JarConfig(builder), callback, new NotarizationCredentials("dev@example.com", "app-password"));
        service.upload(() -> "com.example.hello", approved);
        service.upload(() -> "com.example.hello", changed);
        // Changing the content after the upload is what makes the xcrun program reject this
        // submission while approving the other.
        Files.writeString(changed.toPath(), "image 2, changed after the upload");

        assertFalse(service.waitForResults());
        String output = String.join("\n", log);
        assertTrue(output.contains("Notarized " + approved.getCanonicalPath()), output);
        // Success messages show the canonical path, while failure messages show the File as it was
        // constructed.
        assertTrue(output.contains("Could not notarize " + changed), output);
        assertFalse(output.contains("Could not staple"), output);
        // The xcrun program keeps its state in XCRUN_STUB_STATE, else in xcrun-stub under TMPDIR,
        // else under /tmp; its stapled file lists one path per line.
        String state = System.getenv().getOrDefault("XCRUN_STUB_STATE", System.getenv().getOrDefault("TMPDIR", "/tmp") + "/xcrun-stub");
        List<String> stapled = Files.readAllLines(new File(state, "stapled").toPath());
        assertTrue(stapled.contains(approved.getCanonicalPath()), stapled.toString());
        assertFalse(stapled.contains(changed.getCanonicalPath()));
    }
}

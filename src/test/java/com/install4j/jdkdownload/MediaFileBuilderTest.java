/*
 * Runs two whole builds of a written project and checks how they fail or skip. Both load the
 * project from the file UnixMediaBuild writes and build it through UnixMediaBuild.build, which
 * gathers the log lines.
 */
package com.install4j.jdkdownload;

import com.install4j.config.ProjectConfig;
import com.melmedor.errors.LauncherException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The rules of a build that the Unix media rest on: an undefined compiler variable stops it with
 * the resolver's message, and an edition without multi-platform media skips them.
 */
class MediaFileBuilderTest {
    @Test
    void undefinedCompilerVariableStopsTheBuild(@TempDir Path dir) throws Exception {
        // The medium's file name uses a compiler variable that the project never defines.
        ProjectConfig project = ProjectConfig.loadFromPath(UnixMediaBuild.writeProject(dir, "windowsArchive", "myapp_${compiler:nosuch}").getPath());

        LauncherException e = assertThrows(LauncherException.class, () -> UnixMediaBuild.build(project));
        assertEquals("When trying to process 'myapp_${compiler:nosuch}': the variable 'nosuch' has not been defined.", e.getMessage());
        // The build stops before any checksum file is written.
        assertFalse(Files.exists(dir.resolve("media/md5sums")));
    }

    @Test
    void evaluationSkipsUnixMedia(@TempDir Path dir) throws Exception {
        ProjectConfig project = ProjectConfig.loadFromPath(UnixMediaBuild.writeProject(dir, "deb", "myapp").getPath());

        List<String> log = UnixMediaBuild.build(project);
        assertEquals(List.of("Skipping media file 'Medium pro', this type is only supported in the Multi-Platform Edition of install4j."), log);
        // Skipping the only medium leaves the media directory uncreated.
        assertFalse(Files.exists(dir.resolve("media")));
    }
}

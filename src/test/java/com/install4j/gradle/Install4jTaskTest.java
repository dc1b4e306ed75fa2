package com.install4j.gradle;

import com.install4j.config.ProjectConfig;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The plug-in in a Gradle project: its task builds the media file of the project file the
 * extension names, or fails with the build's message.
 */
class Install4jTaskTest {
    @TempDir
    Path dir;

    /**
     * Unix media are built by the Multi-Platform Edition only; this project says it is one.
     */
    static class MultiPlatformProjectConfig extends ProjectConfig {
        @Override
        public boolean isMultiPlatform() {
            return true;
        }

        static ProjectConfig load(File file) {
            MultiPlatformProjectConfig project = new MultiPlatformProjectConfig();
            try {
                project.loadFile(file.getCanonicalFile(), false);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return project;
        }
    }

    public abstract static class MultiPlatformTask extends Install4jTask {
        @Override
        protected ProjectConfig loadProject(File file) {
            return MultiPlatformProjectConfig.load(file);
        }
    }

    private static void run(Task task) {
        for (Action<? super Task> action : task.getActions()) {
            action.execute(task);
        }
    }

    private Project project(Path projectFile) {
        Project project = ProjectBuilder.builder().withProjectDir(dir.toFile()).build();
        project.getPluginManager().apply("com.install4j.gradle");
        project.getExtensions().getByType(Install4jExtension.class).getProjectFile().set(projectFile.toFile());
        return project;
    }

    @Test
    void taskBuildsTheMediaFileOfTheProjectFile() throws Exception {
        Path projectFile = dir.resolve("hello.install4j");
        Files.writeString(projectFile, "<install4j version=\"8.0\">\n"
                + "  <generalSettings fullName=\"Hello\" shortName=\"hello\" version=\"1.0\" />\n"
                + "  <mediaSets>\n"
                + "    <unixArchive id=\"1\" name=\"Unix Archive\" />\n"
                + "  </mediaSets>\n"
                + "</install4j>\n");

        run(project(projectFile).getTasks().register("multiPlatformInstall4j", MultiPlatformTask.class).get());

        assertTrue(Files.size(dir.resolve("media/hello_unix_1.0.tar.gz")) > 0);
    }

    @Test
    void missingProjectFileFailsTheTaskWithItsMessage() {
        Path missing = dir.resolve("missing.install4j");

        GradleException failure = assertThrows(GradleException.class, () -> run(project(missing).getTasks().getByName("install4j")));

        assertTrue(failure.getMessage().startsWith(missing.toString()), failure.getMessage());
    }
}

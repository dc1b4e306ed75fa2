/*
 * Applies the Gradle plug-in to a test project in a temporary directory and points its extension
 * at an install4j project file. It then runs the task's actions directly instead of through
 * Gradle's execution. The generated file declares a Windows archive and a Unix archive; the
 * successful run expects only the Windows archive under media. Two failure paths check that the
 * task raises GradleException with the underlying message: an ended evaluation read from a
 * temporary settings directory, and a project file that does not exist.
 */
package com.install4j.gradle;

import com.install4j.Install4JApplication;
import com.install4j.config.GlobalSettings;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
     * Executes each action in order on the calling thread, with no task graph or up-to-date
     * checks. An exception from an action reaches the caller unwrapped.
     */
    private static void run(Task task) {
        for (Action<? super Task> action : task.getActions()) {
            action.execute(task);
        }
    }

    private Project project(Path projectFile) {
        Project project = ProjectBuilder.builder().withProjectDir(dir.toFile()).build();
        // The plug-in must be applied before the extension can be found by type; otherwise
        // getByType throws.
        project.getPluginManager().apply("com.install4j.gradle");
        project.getExtensions().getByType(Install4jExtension.class).getProjectFile().set(projectFile.toFile());
        return project;
    }

    private Path writeProject() throws Exception {
        Path projectFile = dir.resolve("hello.install4j");
        Files.writeString(projectFile, "<install4j version=\"8.0\">\n"
                + "  <generalSettings fullName=\"Hello\" shortName=\"hello\" version=\"1.0\" />\n"
                + "  <mediaSets>\n"
                + "    <windowsArchive id=\"1\" name=\"Windows Archive\" />\n"
                + "    <unixArchive id=\"2\" name=\"Unix Archive\" />\n"
                + "  </mediaSets>\n"
                + "</install4j>\n");
        return projectFile;
    }

    @Test
    void taskBuildsTheProjectFileAsTheEvaluation() throws Exception {
        run(project(writeProject()).getTasks().getByName("install4j"));

        assertTrue(Files.size(dir.resolve("media/hello_windows_1.0.zip")) > 0);
        assertFalse(Files.exists(dir.resolve("media/hello_unix_1.0.tar.gz")));
    }

    @Test
    void endedEvaluationFailsTheTaskWithItsMessage() throws Exception {
        Path settings = Files.createDirectories(dir.resolve("settings"));
        // A licence in EVALUATION mode with no evaluationStart counts as ended, the same case
        // LicenseTest checks with an element that has no start.
        Files.writeString(settings.resolve("settings.xml"), "<settings><install4JCommon><license mode=\"EVALUATION\" /></install4JCommon></settings>");
        Install4JApplication.setUpSettingsDirectory(settings.toFile());
        try {
            GlobalSettings.load();
            Path projectFile = writeProject();
            GradleException failure = assertThrows(GradleException.class, () -> run(project(projectFile).getTasks().getByName("install4j")));
            assertEquals("The evaluation period has ended.", failure.getMessage());
            // The failure happens before anything is built, so no media directory exists.
            assertFalse(Files.exists(dir.resolve("media")));
        } finally {
            // Restores the user's settings directory even when an assertion above failed.
            Install4JApplication.setUpSettingsDirectory(null);
            GlobalSettings.load();
        }
    }

    @Test
    void missingProjectFileFailsTheTaskWithItsMessage() {
        Path missing = dir.resolve("missing.install4j");

        GradleException failure = assertThrows(GradleException.class, () -> run(project(missing).getTasks().getByName("install4j")));

        // The message starts with the missing path, so the task reports which file it could not
        // read.
        assertTrue(failure.getMessage().startsWith(missing.toString()), failure.getMessage());
    }
}

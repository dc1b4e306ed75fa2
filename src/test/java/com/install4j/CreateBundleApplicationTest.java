/*
 * Starts CreateBundleApplication in a separate JVM through createBundle, which builds the command
 * from the test JVM's launcher, user home and class path. It hands that command to run, which
 * merges stderr into stdout, drains the output and waits for the exit code. Each test then reads
 * the returned Result. The first unpacks the single archive with tar, checks the module list in
 * the release file and checks that the unpacked java starts. The second checks that each usage
 * error exits with 1 and prints its message, and that a bad module set leaves the output directory
 * empty.
 */
package com.install4j;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The bundle tool as a user starts it: its main class in a JVM of its own, since it ends the VM
 * with an exit code. The JDK that runs the tests is the Java home it bundles.
 */
class CreateBundleApplicationTest {
    /**
     * Used both as the launcher of the separate JVM and as the Java home handed to the bundle
     * tool, so the tests need no separate JDK.
     */
    private static final String JAVA_HOME = System.getProperty("java.home");

    @TempDir
    Path dir;

    @Test
    void bundleWithExcludedModuleUnpacksToRunnableJre() throws Exception {
        Path out = Files.createDirectory(dir.resolve("out"));
        // -m names jdk.jfr to add and jdk.localedata, with its minus sign, to exclude; the value t
        // given to -i is what the archive name must end with, as _t.tar.gz below.
        Result result = createBundle("-o", out.toString(), "-i", "t", "-m", "jdk.jfr,-jdk.localedata", JAVA_HOME);
        assertEquals(0, result.exitCode, result.output);

        List<Path> bundles;
        try (Stream<Path> files = Files.list(out)) {
            bundles = files.collect(Collectors.toList());
        }
        assertEquals(1, bundles.size(), bundles.toString());
        Path bundle = bundles.get(0);
        assertTrue(bundle.getFileName().toString().endsWith("_t.tar.gz"), bundle.toString());

        Path jre = Files.createDirectory(dir.resolve("jre"));
        assertEquals(0, run("tar", "xzf", bundle.toString(), "-C", jre.toString()).exitCode);
        String modulesLine = Files.readAllLines(jre.resolve("release")).stream()
                .filter(line -> line.startsWith("MODULES=")).findFirst().orElse("");
        // Strips the MODULES= key and the quotes, then splits on spaces; a missing line gives a
        // list of one empty string, so containsAll fails and prints the empty line as its message.
        List<String> modules = Arrays.asList(modulesLine.replaceAll("MODULES=|\"", "").split(" "));
        // java.desktop and java.sql are expected although -m named neither, so the bundle holds
        // modules beyond the -m list.
        assertTrue(modules.containsAll(List.of("java.base", "java.desktop", "java.sql", "jdk.jfr")), modulesLine);
        assertFalse(modules.contains("jdk.localedata"), modulesLine);

        Result version = run(jre.resolve("bin/java").toString(), "-version");
        assertEquals(0, version.exitCode, version.output);
        // java -version prints to stderr, which run merges into the captured output.
        assertTrue(version.output.contains("version"), version.output);
    }

    @Test
    void usageErrorsExitWithTheirMessages() throws Exception {
        File missing = dir.resolve("missing").toFile();
        Result result = createBundle(missing.getPath());
        assertEquals(1, result.exitCode, result.output);
        assertTrue(result.output.contains("The java home directory " + missing.getCanonicalPath() + " does not exist."), result.output);

        result = createBundle("--jdk-provider-id", "Adoptium", JAVA_HOME);
        assertEquals(1, result.exitCode, result.output);
        assertTrue(result.output.contains("If you specify --jdk-provider-id, you also have to specify --jdk-release"), result.output);

        Path out = Files.createDirectory(dir.resolve("out"));
        result = createBundle("-o", out.toString(), "--add-module-set", "jrr", "-m", "java.base", JAVA_HOME);
        assertEquals(1, result.exitCode, result.output);
        assertTrue(result.output.contains("Unknown value for --add-module-set \"jrr\""), result.output);
        try (Stream<Path> files = Files.list(out)) {
            // An empty out directory shows the bad --add-module-set value is rejected before
            // anything is written.
            assertEquals(0, files.count());
        }
    }

    private static Result createBundle(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(JAVA_HOME + "/bin/java",
                "-Duser.home=" + System.getProperty("user.home"),
                "-cp", System.getProperty("java.class.path"),
                CreateBundleApplication.class.getName()));
        command.addAll(Arrays.asList(args));
        return run(command.toArray(new String[0]));
    }

    private static Result run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            // Output is drained before waitFor: with nobody reading the pipe, a child that writes
            // more than the pipe buffer would block, and the wait would run into its timeout.
            in.transferTo(output);
        }
        // A false from waitFor fails the test before exitValue, which throws while the process is
        // still running.
        assertTrue(process.waitFor(5, TimeUnit.MINUTES), "finished");
        return new Result(process.exitValue(), output.toString());
    }

    private static class Result {
        final int exitCode;
        final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }
}

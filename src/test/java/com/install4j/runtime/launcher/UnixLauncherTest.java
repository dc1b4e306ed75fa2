/*
 * Runs UnixLauncher.start in-process against a temporary installation directory and a test main
 * class, then inspects what it left behind. setUp points user.dir at the temporary directory and
 * captures stderr in a buffer. Each test passes the properties that a launcher class returns from
 * its private static getProperties, fetched by reflection. It then checks the arguments Main
 * received, the console buffer, error.log and the install4j.exePath property. tearDown restores
 * the streams and user.dir and clears the system properties start may set, so tests don't leak
 * state into each other.
 */
package com.install4j.runtime.launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * UnixLauncher.start with the properties the two launchers pass (launcher 2 redirects stderr to
 * error.log, launcher 3 redirects nothing), running a main class of the test instead of theirs.
 */
class UnixLauncherTest {
    /**
     * Static so that Main, which start runs by class name, can hand the arguments back; null means
     * main never ran.
     */
    static String[] receivedArgs;

    /** Writes its first argument to stderr, if there is one. */
    public static class Main {
        public static void main(String[] args) {
            receivedArgs = args;
            if (args.length > 0) {
                System.err.print(args[0]);
                System.err.flush();
            }
        }
    }

    @TempDir
    Path dir;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private PrintStream err;
    private PrintStream out;
    private String userDir;

    @BeforeEach
    void setUp() {
        err = System.err;
        out = System.out;
        userDir = System.getProperty("user.dir");
        // The launcher takes the working directory as the installation directory.
        System.setProperty("user.dir", dir.toString());
        // Autoflush and the flush in Main make sure everything written reaches the buffer before
        // the assertions read it.
        System.setErr(new PrintStream(console, true));
        // Reset before each test because the field is static and would otherwise keep the last
        // test's arguments.
        receivedArgs = null;
    }

    @AfterEach
    void tearDown() {
        System.setErr(err);
        // System.out is restored too, in case start replaced it.
        System.setOut(out);
        System.setProperty("user.dir", userDir);
        System.clearProperty("install4j.installationDir");
        System.clearProperty("install4j.exePath");
    }

    private static Properties launcherProperties(String launcherClass) throws Exception {
        Method method = Class.forName(launcherClass).getDeclaredMethod("getProperties");
        // The method is private, so access must be opened first; invoking it with a null target
        // works because it is static.
        method.setAccessible(true);
        return (Properties) method.invoke(null);
    }

    @Test
    void launcher2RunsTheMainClassWithItsArgumentsAndLogsStderrToErrorLog() throws Exception {
        UnixLauncher.start(Main.class.getName(), "launch", "d1438473", launcherProperties("install4j.com.melmedor.Exe4JGUI"),
                new String[] {"failure text", "config.melmedor"});

        assertArrayEquals(new String[] {"failure text", "config.melmedor"}, receivedArgs);
        // The file holds exactly what Main wrote to stderr, and the console buffer stays empty
        // because the redirect took stderr away from it.
        assertEquals("failure text", Files.readString(dir.resolve("error.log")));
        assertEquals("", console.toString());
        assertFalse(Files.exists(dir.resolve("output.log")), "stdout is not redirected");
        // The expected executable path is the working directory plus bin/ and the launcher's name.
        assertEquals(new File(dir.toFile(), "bin/melmedor").getPath(), System.getProperty("install4j.exePath"));
    }

    @Test
    void errorLogIsOnlyCreatedWhenSomethingIsWritten() throws Exception {
        UnixLauncher.start(Main.class.getName(), "launch", "d1438473", launcherProperties("install4j.com.melmedor.Exe4JGUI"), new String[0]);

        assertArrayEquals(new String[0], receivedArgs);
        // Nothing was written to stderr, and the test expects no error.log in that case.
        assertFalse(Files.exists(dir.resolve("error.log")));
    }

    @Test
    void launcher3KeepsStderrOnTheConsole() throws Exception {
        UnixLauncher.start(Main.class.getName(), "launch", "cf64bc6d", launcherProperties("install4j.com.melmedor.MelmeDorApplication"),
                new String[] {"usage"});

        assertEquals("usage", console.toString());
        assertFalse(Files.exists(dir.resolve("error.log")));
        assertEquals(new File(dir.toFile(), "bin/exe4jc").getPath(), System.getProperty("install4j.exePath"));
    }

    @Test
    void unknownActionIsRefused() {
        assertThrows(IllegalArgumentException.class,
                () -> UnixLauncher.start(Main.class.getName(), "install", "cf64bc6d", new Properties(), new String[0]));
        assertNull(receivedArgs);
    }
}

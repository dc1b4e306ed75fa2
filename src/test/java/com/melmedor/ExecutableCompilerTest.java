/*
 * Tests the executable compiler in two ways: through the command-line entry point on a saved
 * config file, and directly on an in-memory config. The jar helper compiles a single source into
 * one shared classes folder and packs that one class into lib. The config helper builds a config
 * with main class, executable name, output folder and one archive entry per jar. run starts the
 * written executable with JAVA_HOME set and returns its trimmed output. The tests cover a class
 * path split over two jars, pixel positions of splash text lines, and the messages for a missing
 * main class or class path.
 */
package com.melmedor;

import com.melmedor.config.ClasspathEntryType;
import com.melmedor.config.ConfigModel;
import com.melmedor.config.ProjectConfig;
import com.melmedor.config.classpath.entries.ArchiveEntry;
import com.melmedor.config.splash.TextLineSettings;
import com.melmedor.errors.CompileException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.imageio.ImageIO;
import javax.tools.ToolProvider;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The command-line compiler (launcher 3) on a saved config, and the executable it writes.
 */
class ExecutableCompilerTest {
    /**
     * JUnit supplies a fresh temporary folder for each test. Sources, classes, jars, config files
     * and output all resolve against it.
     */
    @TempDir
    Path dir;

    /**
     * Compiles source into a JAR of its own in lib.
     */
    private Path jar(String name, String className, String source) throws Exception {
        Path sourceFile = dir.resolve("src/" + className.replace('.', '/') + ".java");
        Files.createDirectories(sourceFile.getParent());
        Files.writeString(sourceFile, source);
        // Every source compiles into this one folder, and the folder is also on -cp. That lets a
        // later source (hello.Main) use a class compiled earlier (greet.Greeter), so the jar calls
        // must come in that order.
        Path classes = dir.resolve("classes");
        // The system compiler returns 0 on success. The null arguments make it use the standard
        // streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "-cp", classes.toString(),
                sourceFile.toString()));
        Path jar = dir.resolve("lib/" + name);
        Files.createDirectories(jar.getParent());
        String classFile = className.replace('.', '/') + ".class";
        // Each jar holds only its own class file. app.jar therefore lacks Greeter, and the first
        // test passes only if both jars end up on the class path.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry(classFile));
            Files.copy(classes.resolve(classFile), out);
        }
        return jar;
    }

    private ProjectConfig config(String mainClass, Path... classPath) {
        ProjectConfig config = new ProjectConfig(new ConfigModel());
        config.set(ProjectConfig.MAIN_CLASS, mainClass);
        config.set(ProjectConfig.EXECUTABLE_NAME, "hello");
        // The first test expects this relative folder under the temporary folder, next to the
        // saved config file, where it looks for bin/hello.
        config.set(ProjectConfig.OUTPUT_DIRECTORY, "bin");
        for (Path jar : classPath) {
            // Each path becomes one archive entry, added to the class path in the order the paths
            // are passed.
            ArchiveEntry entry = new ArchiveEntry(config);
            entry.setLocation(jar.toString());
            config.getPath(ClasspathEntryType.CLASSPATH).add(entry);
        }
        return config;
    }

    @Test
    void launcher3CompilesAConfigFileIntoAnExecutableThatRunsTheMainClass() throws Exception {
        Path greet = jar("greet.jar", "greet.Greeter", "package greet; public class Greeter { public static String greet(String[] who) {"
                + " return \"Hello \" + String.join(\" \", who); } }");
        // Main prints "Hello " plus the arguments joined by spaces, so the arguments Ann and Bob
        // give "Hello Ann Bob".
        Path app = jar("app.jar", "hello.Main", "package hello; public class Main { public static void main(String[] args) {"
                + " System.out.println(greet.Greeter.greet(args)); } }");
        File file = dir.resolve("hello.melmedor").toFile();
        Project.getInstance().save(config("hello.Main", app, greet), file);

        // The entry point receives nothing but the path of the saved config file.
        install4j.com.melmedor.MelmeDorApplication.main(new String[] {file.getPath()});

        assertEquals("Hello Ann Bob", run(dir.resolve("bin/hello").toFile(), "Ann", "Bob"));
    }

    private static String run(File executable, String... args) throws Exception {
        assertTrue(executable.canExecute());
        // The test is skipped, not failed, where /bin/sh cannot be run.
        assumeTrue(new File("/bin/sh").canExecute(), "the executable is a shell script");
        ProcessBuilder builder = new ProcessBuilder(executable.getPath()).redirectErrorStream(true);
        builder.command().addAll(List.of(args));
        // The executable is pointed at the runtime the tests themselves run on.
        builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code is checked only after all output has been read; trim then drops println's
        // line ending.
        assertEquals(0, process.waitFor(), output);
        return output.trim();
    }

    /**
     * The executable's main class reads the screen under the splash screen and prints, for the
     * status line's red and the version line's green, the leftmost and lowest pixel of that colour.
     */
    @Test
    void theExecutableShowsBothSplashTextLinesWherePlaced() throws Exception {
        assumeTrue(!GraphicsEnvironment.isHeadless(), "the splash screen needs a display");
        // For each colour the scan runs x from right to left, so the last match leaves left at the
        // smallest x, while bottom keeps the largest y. It prints "left,bottom " for red, then
        // green, or -1,-1 for a colour not found.
        Path app = jar("app.jar", "hello.Splash", "package hello; public class Splash { public static void main(String[] args) throws Exception {"
                + " java.awt.image.BufferedImage image = new java.awt.Robot().createScreenCapture(java.awt.SplashScreen.getSplashScreen().getBounds());"
                + " for (int color : new int[] {0xff0000, 0x00ff00}) { int left = -1, bottom = -1;"
                + " for (int x = image.getWidth() - 1; x >= 0; x--) for (int y = 0; y < image.getHeight(); y++)"
                + " if ((image.getRGB(x, y) & 0xffffff) == color) { left = x; bottom = Math.max(bottom, y); }"
                + " System.out.print(left + \",\" + bottom + \" \"); } } }");
        ImageIO.write(new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("splash.png").toFile());
        ProjectConfig config = config("hello.Splash", app);
        config.set(ProjectConfig.OUTPUT_DIRECTORY, dir.resolve("bin").toString());
        config.set(ProjectConfig.SPLASH, true);
        config.set(ProjectConfig.SPLASH_IMAGE, dir.resolve("splash.png").toString());
        TextLineSettings[] lines = {config.getStatusLine(), config.getVersionLine()};
        // The loop gives the status line "LOADING" in red at (20, 40) and the version line "V1.0"
        // in green at (170, 80).
        for (int i = 0; i < 2; i++) {
            lines[i].setText(i == 0 ? "LOADING" : "V1.0");
            lines[i].setX(20 + 150 * i);
            lines[i].setY(40 + 40 * i);
            lines[i].setFontSize(16);
            lines[i].setBold(true);
            lines[i].setColorValue(i == 0 ? "#ff0000" : "#00ff00");
        }

        // compile() returns the written executable. Splitting on space or comma gives left0,
        // bottom0, left1, bottom1.
        String[] corners = run(new ExecutableCompiler(config, message -> { }).compile()).split("[ ,]");
        for (int i = 0; i < 2; i++) {
            // Left edges must lie within 3 pixels of 20 and 170.
            assertEquals(20 + 150 * i, Integer.parseInt(corners[2 * i]), 3, "left of line " + i);
            // The lowest coloured row must be within 1 pixel of y - 1 (39 and 80 - 1 = 79). So y
            // acts as the baseline, and these capitals and digits have no descenders below it.
            assertEquals(40 + 40 * i - 1, Integer.parseInt(corners[2 * i + 1]), 1, "baseline of line " + i);
        }
    }

    @Test
    void configsWithoutMainClassOrClassPathAreRefused() {
        CompileException noMainClass = assertThrows(CompileException.class,
                () -> new ExecutableCompiler(config(" ", dir.resolve("app.jar")), message -> { }).compile());
        assertEquals("No main class has been specified.", noMainClass.getMessage());
        CompileException noClassPath = assertThrows(CompileException.class,
                () -> new ExecutableCompiler(config("hello.Main"), message -> { }).compile());
        assertEquals("The class path is empty.", noClassPath.getMessage());
    }
}

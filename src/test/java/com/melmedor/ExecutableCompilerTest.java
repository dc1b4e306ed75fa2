package com.melmedor;

import com.melmedor.config.ClasspathEntryType;
import com.melmedor.config.ConfigModel;
import com.melmedor.config.ProjectConfig;
import com.melmedor.config.classpath.entries.ArchiveEntry;
import com.melmedor.errors.CompileException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The command-line compiler (launcher 3) on a saved config, and the executable it writes.
 */
class ExecutableCompilerTest {
    @TempDir
    Path dir;

    /**
     * Compiles source into a JAR of its own in lib.
     */
    private Path jar(String name, String className, String source) throws Exception {
        Path sourceFile = dir.resolve("src/" + className.replace('.', '/') + ".java");
        Files.createDirectories(sourceFile.getParent());
        Files.writeString(sourceFile, source);
        Path classes = dir.resolve("classes");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "-cp", classes.toString(),
                sourceFile.toString()));
        Path jar = dir.resolve("lib/" + name);
        Files.createDirectories(jar.getParent());
        String classFile = className.replace('.', '/') + ".class";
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
        config.set(ProjectConfig.OUTPUT_DIRECTORY, "bin");
        for (Path jar : classPath) {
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
        Path app = jar("app.jar", "hello.Main", "package hello; public class Main { public static void main(String[] args) {"
                + " System.out.println(greet.Greeter.greet(args)); } }");
        File file = dir.resolve("hello.melmedor").toFile();
        Project.getInstance().save(config("hello.Main", app, greet), file);

        install4j.com.melmedor.MelmeDorApplication.main(new String[] {file.getPath()});

        File executable = dir.resolve("bin/hello").toFile();
        assertTrue(executable.canExecute());
        assumeTrue(new File("/bin/sh").canExecute(), "the executable is a shell script");
        ProcessBuilder builder = new ProcessBuilder(executable.getPath(), "Ann", "Bob").redirectErrorStream(true);
        builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        assertEquals("Hello Ann Bob", output.trim());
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

/*
 * Checks how the module list of a JRE bundle is put together. The first test builds a real
 * module-info class with ASM and hands the resolver a launcher whose module path points at it. The
 * others lay out empty jmod files on disk, since only their names matter to the code under test.
 * Module entries are made through module and read back through names, which marks excluded ones
 * with a leading minus.
 */
package com.install4j.jdk;

import com.install4j.config.ProjectConfig;
import com.install4j.config.launcher.LauncherConfig;
import com.install4j.config.options.ModuleSet;
import com.install4j.config.options.ModuleSettings;
import com.melmedor.config.ConfigBean;
import com.melmedor.config.classpath.ClasspathContainerBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.ModuleVisitor;
import org.objectweb.asm.Opcodes;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Which modules a JRE bundle gets: the runtime's own modules and the launchers' requires are added
 * to the entries, then module sets, names, exclusions and JMODs decide what jlink links.
 */
class ModuleInfoParserTest {
    /**
     * One project owns every config bean the tests create.
     */
    private final ProjectConfig project = new ProjectConfig();

    @TempDir
    Path dir;

    @Test
    void runtimeModulesAndLauncherRequiresAreAdded() throws IOException {
        // An exploded module directory; only its module-info.class is written.
        Path module = Files.createDirectory(dir.resolve("app"));
        Files.write(module.resolve("module-info.class"), moduleInfo("app", "java.sql", "jdk.httpserver"));
        LauncherConfig launcher = new LauncherConfig(project);
        launcher.getMelmeDorConfig().getJavaConfig().getModulePath().add(module.toString());

        // java.sql is already wanted; java.desktop is present but excluded.
        List<ConfigBean> entries = List.of(module("java.sql", false), module("java.desktop", true));
        // Each launcher gets an empty classpath builder, so only its module path contributes
        // requires.
        List<ConfigBean> resolved = ModuleInfoParser.INSTANCE.resolveModuleElements(entries, List.of(launcher), project,
                launcherConfig -> new ClasspathContainerBuilder());

        // java.sql is there already; an excluded java.desktop does not count as present
        assertEquals(List.of("java.sql", "-java.desktop", "java.desktop", "jdk.pack", "java.base", "jdk.httpserver"), names(resolved));
    }

    @Test
    void theModulesOfAJdkAreNamedByTheirWholeJmodFileNames() throws IOException {
        Path jmods = Files.createDirectories(dir.resolve("jdk/jmods"));
        // The files stay empty; the module name comes from the file name alone.
        Files.createFile(jmods.resolve("java.base.jmod"));
        Files.createFile(jmods.resolve("jdk.jfr.jmod"));
        // Passed the JDK home, not the jmods folder; every dot is kept, so jdk.jfr.jmod gives
        // jdk.jfr.
        assertEquals(List.of("java.base", "jdk.jfr"), JdkHomes.listModules(jmods.getParent().toFile()));
    }

    @Test
    void setsNamesExclusionsAndJmodsGiveTheLinkedModules() throws IOException {
        Path jdk = Files.createDirectories(dir.resolve("jdk/jmods"));
        for (String name : List.of("java.base", "java.desktop", "java.xml", "java.sql", "jdk.jfr")) {
            Files.createFile(jdk.resolve(name + ".jmod"));
        }
        Path fxDir = Files.createDirectory(dir.resolve("fx"));
        Files.createFile(fxDir.resolve("javafx.graphics.jmod"));
        Files.createFile(fxDir.resolve("javafx.controls.jmod"));
        // Not a jmod, so the directory entry leaves it out.
        Files.createFile(fxDir.resolve("README.txt"));

        ModuleSettings.DefaultModuleSet minimum = new ModuleSettings.DefaultModuleSet(project);
        minimum.setModuleSet(ModuleSet.MIN);
        ModuleSettings.JmodEntry jmod = new ModuleSettings.JmodEntry(project);
        // This file is never created, yet javafx.base appears in the result, so its module name
        // comes from the location's file name.
        jmod.setLocation(dir.resolve("javafx.base.jmod").toString());
        ModuleSettings.JmodDirectoryEntry jmodDirectory = new ModuleSettings.JmodDirectoryEntry(project);
        jmodDirectory.setLocation(fxDir.toString());

        // The expected list is in name order, not entry order: jdk.jfr is given before the jmods
        // but comes last.
        List<String> modules = ModuleInfoParser.INSTANCE.resolveModulesToCopy(jdk.getParent().toFile(),
                List.of(minimum, module("jdk.jfr", false), module("jdk.notInJdk", false), module("java.xml", true), jmod, jmodDirectory));

        // the minimum set counts only with the JDK's modules, java.xml is excluded, unknown names drop out
        assertEquals(List.of("java.base", "java.desktop", "javafx.base", "javafx.controls", "javafx.graphics", "jdk.jfr"), modules);
    }

    /**
     * Builds a named module entry, excluded or not.
     */
    private ModuleSettings.ModuleEntry module(String name, boolean excluded) {
        ModuleSettings.ModuleEntry entry = new ModuleSettings.ModuleEntry(project);
        entry.setName(name);
        entry.setExcluded(excluded);
        return entry;
    }

    private static List<String> names(List<ConfigBean> entries) {
        List<String> names = new ArrayList<>();
        for (ConfigBean entry : entries) {
            ModuleSettings.ModuleEntry module = (ModuleSettings.ModuleEntry) entry;
            // Excluded entries get a leading minus, so "-java.desktop" and "java.desktop" stay
            // distinct in one list.
            names.add((module.isExcluded() ? "-" : "") + module.getName(false));
        }
        return names;
    }

    private static byte[] moduleInfo(String name, String... requires) {
        // Flags 0, as there is no code to compute frames for.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V9, Opcodes.ACC_MODULE, "module-info", null, null, null);
        ModuleVisitor module = writer.visitModule(name, 0, null);
        // java.base is mandated first, then each requires follows with no flags.
        module.visitRequire("java.base", Opcodes.ACC_MANDATED, null);
        for (String required : requires) {
            module.visitRequire(required, 0, null);
        }
        module.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }
}

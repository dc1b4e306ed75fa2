/*
 * Saves a config filled with application, class path and splash settings, loads the file back, and
 * compares selected values. It then saves the loaded config again and requires byte-identical
 * text. A second test feeds hand-written files that load must reject with an IOException: one with
 * a foreign root element, and one with an unknown class path element.
 */
package com.melmedor;

import com.melmedor.config.ClasspathEntryType;
import com.melmedor.config.ConfigBean;
import com.melmedor.config.ConfigModel;
import com.melmedor.config.ProjectConfig;
import com.melmedor.config.classpath.entries.ArchiveEntry;
import com.melmedor.config.items.FileLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The wizard's config file: what its finished step saves loads back as the same config.
 */
class ProjectTest {
    @TempDir
    Path dir;

    @Test
    void savedConfigLoadsBackEqual() throws Exception {
        ProjectConfig config = new ProjectConfig(new ConfigModel());
        config.set(ProjectConfig.APPLICATION_NAME, "Hello World");
        config.set(ProjectConfig.MAIN_CLASS, "hello.Main");
        // The two entries are added in this order, so index 1 after loading must be greet.jar;
        // this shows the order survives the round trip.
        for (String jar : new String[] {"lib/app.jar", "lib/greet.jar"}) {
            ArchiveEntry entry = new ArchiveEntry(config);
            entry.setLocation(jar);
            config.getPath(ClasspathEntryType.CLASSPATH).add(entry);
        }
        config.set(ProjectConfig.SPLASH, true);
        config.set(ProjectConfig.SPLASH_IMAGE, "splash.png");
        config.getStatusLine().setText("Starting ...");
        // Text, X and Y go on the status line, and bold on the version line, so both text lines
        // are checked after loading.
        config.getStatusLine().setX(60);
        config.getStatusLine().setY(80);
        config.getVersionLine().setText("v1.2");
        config.getVersionLine().setBold(true);
        File file = dir.resolve("hello.melmedor").toFile();
        Project.getInstance().save(config, file);

        ProjectConfig loaded = Project.getInstance().load(file);

        assertEquals("hello.Main", loaded.get(ProjectConfig.MAIN_CLASS));
        List<ConfigBean> classPath = loaded.getPath(ClasspathEntryType.CLASSPATH);
        assertEquals(2, classPath.size());
        // Loaded class path entries must be FileLocation objects that keep the location exactly as
        // written, relative.
        assertEquals("lib/greet.jar", ((FileLocation) classPath.get(1)).getLocation(false));
        assertTrue(loaded.getBoolean(ProjectConfig.SPLASH));
        assertEquals("Starting ...", loaded.getStatusLine().getText(false));
        assertEquals(80, loaded.getStatusLine().getY());
        assertTrue(loaded.getVersionLine().isBold());
        // The loaded config records the absolute file it was read from.
        assertEquals(file.getAbsoluteFile(), loaded.getFile());
        File again = dir.resolve("again.melmedor").toFile();
        Project.getInstance().save(loaded, again);
        // Identical text on re-saving means load kept every value save writes, and save writes
        // them in a fixed order.
        assertEquals(Files.readString(file.toPath()), Files.readString(again.toPath()));
    }

    @Test
    void otherFilesAreRefused() throws Exception {
        Path other = dir.resolve("other.melmedor");
        // This is well-formed XML, but its root element is not the expected one.
        Files.writeString(other, "<install4j version=\"8.0\" />");
        IOException wrongRoot = assertThrows(IOException.class, () -> Project.getInstance().load(other.toFile()));
        assertTrue(wrongRoot.getMessage().endsWith("is not a melmedor config file"), wrongRoot.getMessage());

        // The root is right this time, but "jar" inside classPath is not a known entry kind. Load
        // must fail on it instead of skipping it.
        Files.writeString(other, "<melmedorConfig><classPath><jar location=\"a.jar\" /></classPath></melmedorConfig>");
        IOException unknownEntry = assertThrows(IOException.class, () -> Project.getInstance().load(other.toFile()));
        assertTrue(unknownEntry.getMessage().endsWith("Unknown path entry jar"), unknownEntry.getMessage());
    }
}

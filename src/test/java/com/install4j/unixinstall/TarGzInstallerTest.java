/*
 * Builds the Unix archive medium and reads it back with UnixMediaBuild.readTarGz, which fills a
 * name-to-text map and returns the tar entries by name. Names are relative to the installation
 * root, with no leading "./" or top directory.
 */
package com.install4j.unixinstall;

import com.install4j.jdkdownload.UnixMediaBuild;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Unix archive medium is a gzipped tar of the installation with the files' modes.
 */
class TarGzInstallerTest {
    @Test
    void buildsTarGzOfTheInstallation(@TempDir Path dir) throws Exception {
        File archive = UnixMediaBuild.buildMedium(dir, "unixArchive", ".tar.gz");

        Map<String, String> contents = new HashMap<>();
        Map<String, TarArchiveEntry> entries = UnixMediaBuild.readTarGz(new FileInputStream(archive), contents);
        assertEquals(UnixMediaBuild.README, contents.get("README.txt"));
        assertEquals(0755, entries.get("bin/tool.sh").getMode() & 0777);
        // Directory entries keep their trailing slash, so bin/ is looked up with it.
        assertTrue(entries.get("bin/").isDirectory());
        assertEquals(0755, entries.get("bin/hello").getMode() & 0777);
        // The hello launcher is a shell script here, executable like tool.sh.
        assertTrue(contents.get("bin/hello").startsWith("#!/bin/sh"), "launcher script");
        assertTrue(entries.containsKey(".install4j/build.uuid"));
    }
}

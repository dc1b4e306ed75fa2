/*
 * Builds a Unix installer medium and checks it in two ways. First it reads the file: it checks the
 * shell header, then unpacks the tar payload, which it cuts from the end of the file using the
 * size the header gives. Then it runs the script with sh into a temporary directory and checks the
 * installed files.
 */
package com.install4j.unixinstall;

import com.install4j.jdkdownload.UnixMediaBuild;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Unix installer is a shell script followed by its payload, a gzipped tar at the end of the
 * file whose size the script names; run, it unpacks the installation into the chosen directory.
 */
class UnixArchiveInstallerTest {
    @Test
    void buildsSelfExtractingScript(@TempDir Path dir) throws Exception {
        File installer = UnixMediaBuild.buildMedium(dir, "unixInstaller", ".sh");

        byte[] bytes = Files.readAllBytes(installer.toPath());
        // ISO-8859-1 turns each byte into exactly one char, so the binary payload cannot break
        // decoding and the header can still be searched as text.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("#!/bin/sh\n"));
        assertTrue(text.contains("\nDEFAULT_DIR='/opt/myapp'\nUSER_DIR=\"$HOME\"/'myapp'\n"), "default directories");
        // The newline on each side means only a whole header line of the form TAR_SIZE=digits
        // matches. find() takes the first such line.
        Matcher tarSize = Pattern.compile("\nTAR_SIZE=(\\d+)\n").matcher(text);
        assertTrue(tarSize.find(), "TAR_SIZE in the header");
        int size = Integer.parseInt(tarSize.group(1));
        Map<String, String> contents = new HashMap<>();
        // The payload is the last size bytes of the file. For example, a 50000-byte file with
        // TAR_SIZE=40000 gives bytes 10000 to 49999. readTarGz fills contents with text keyed by
        // entry name and returns the entries keyed the same way.
        Map<String, TarArchiveEntry> entries = UnixMediaBuild.readTarGz(new ByteArrayInputStream(Arrays.copyOfRange(bytes, bytes.length - size, bytes.length)), contents);
        assertEquals(UnixMediaBuild.README, contents.get("README.txt"));
        // Masking with octal 0777 keeps only the permission bits, so any file-type bits in the tar
        // mode are ignored.
        assertEquals(0755, entries.get("bin/tool.sh").getMode() & 0777);
        assertTrue(entries.containsKey("bin/hello"), "launcher");

        Path target = dir.resolve("installed");
        // stderr is merged into stdout, so one read captures everything the script prints. That
        // text becomes the failure message below.
        Process process = new ProcessBuilder("sh", installer.getPath(), "-q", "-dir", target.toString()).redirectErrorStream(true).start();
        // The output is read to its end before waiting, so the script cannot stall on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The timed waitFor returns false if the script is still running after 60 seconds.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), output);
        assertEquals(UnixMediaBuild.README, Files.readString(target.resolve("README.txt")));
        assertTrue(Files.isExecutable(target.resolve("bin/tool.sh")));
    }
}

/*
 * Builds a Debian package with a bzip2 data member and takes it apart. The ar members are read in
 * order into memory, the control tarball is unpacked into a name-to-text map, and the data tarball
 * is unpacked into a text map plus its tar entries. The checks tie the parts together, above all
 * the md5sums list in the control archive, which must match the files the data archive really
 * holds.
 */
package com.install4j.packaging;

import com.install4j.jdkdownload.UnixMediaBuild;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.ar.ArArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Debian package: an ar archive of debian-binary, the control archive (control file, md5sums
 * of the data, maintainer scripts) and the data archive holding the installation under the
 * install directory.
 */
class DebPackagerTest {
    @Test
    void buildsDebPackage(@TempDir Path dir) throws Exception {
        File deb = UnixMediaBuild.buildMedium(dir, "deb installDir=\"/opt/myapp\" description=\"Says hello\" bzip2=\"true\"", ".deb");

        List<String> members = new ArrayList<>();
        Map<String, byte[]> memberData = new HashMap<>();
        // ar gives sequential access only, so each member is read whole as it comes; the list
        // keeps their order, which is part of the format checked next.
        try (ArArchiveInputStream ar = new ArArchiveInputStream(new FileInputStream(deb))) {
            for (ArArchiveEntry entry = ar.getNextEntry(); entry != null; entry = ar.getNextEntry()) {
                members.add(entry.getName());
                memberData.put(entry.getName(), ar.readAllBytes());
            }
        }
        // The control member is gzipped while the data member uses bzip2, as the medium's
        // bzip2="true" asks.
        assertEquals(List.of("debian-binary", "control.tar.gz", "data.tar.bz2"), members);
        assertEquals("2.0\n", new String(memberData.get("debian-binary"), StandardCharsets.US_ASCII));

        Map<String, String> control = new HashMap<>();
        UnixMediaBuild.readTarGz(new ByteArrayInputStream(memberData.get("control.tar.gz")), control);
        assertTrue(control.get("./control").startsWith("Package: myapp\nVersion: 1.0\n"), control.get("./control"));
        assertTrue(control.get("./control").contains("\nDescription: Says hello\n"), control.get("./control"));
        assertTrue(control.get("./postinst").contains("ln -sf \"$I4J_INSTALL_LOCATION/bin/hello\" /usr/local/bin/"));
        assertTrue(control.get("./prerm").contains("rm \"/usr/local/bin/hello\""));

        Map<String, String> data = new HashMap<>();
        Map<String, TarArchiveEntry> entries = UnixMediaBuild.readTar(new BZip2CompressorInputStream(new ByteArrayInputStream(memberData.get("data.tar.bz2"))), data);
        assertEquals(UnixMediaBuild.README, data.get("./opt/myapp/README.txt"));
        // Masking with 0777 keeps only the permission bits and drops the file-type bits of the
        // mode.
        assertEquals(0755, entries.get("./opt/myapp/bin/tool.sh").getMode() & 0777);
        for (String line : control.get("./md5sums").split("\n")) {
            // Each md5sums line is the digest, two spaces and the path without the leading "./",
            // so "./" is put back to find the file in the data map: "<digest>
            // opt/myapp/README.txt" looks up "./opt/myapp/README.txt".
            String[] sum = line.split("  ");
            assertEquals(UnixMediaBuild.hex("MD5", data.get("./" + sum[1]).getBytes(StandardCharsets.UTF_8)), sum[0], sum[1]);
        }
    }
}

/*
 * Builds an RPM and walks its binary layout with a ByteBuffer. The lead's fixed fields are
 * checked, the signature header is skipped, the string tags of the main header are collected, and
 * the rest of the buffer is decompressed as the gzipped cpio payload. skipHeader and
 * readStringTags both read the index count and store size from the header's 16-byte intro and
 * leave the buffer's position at the header's end. That position is what lets the payload be read
 * from buffer.position() onward.
 */
package com.install4j.unixinstall;

import com.install4j.jdkdownload.UnixMediaBuild;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The RPM package: the lead, the signature header, the main header with the package's tags and
 * a gzipped cpio payload holding the installation under the install directory.
 */
class RpmInstallerTest {
    private static final int HEADER_MAGIC = 0x8eade801;

    @Test
    void buildsRpmPackage(@TempDir Path dir) throws Exception {
        File rpm = UnixMediaBuild.buildMedium(dir, "rpm installDir=\"/opt/myapp\" dependencies=\"bash, coreutils\"", ".rpm");

        ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(rpm.toPath()));
        assertEquals(0xedabeedb, buffer.getInt(0), "lead magic");
        assertEquals(3, buffer.get(4), "format version");
        assertEquals(5, buffer.getShort(78), "header-style signature");
        // The lead is 96 bytes, so the signature header starts there.
        buffer.position(96);
        // Only the signature header is padded; the main header is skipped without padding inside
        // readStringTags.
        skipHeader(buffer, true);
        Map<Integer, String> tags = readStringTags(buffer);
        assertEquals("myapp", tags.get(1000));
        assertEquals("1.0", tags.get(1001));
        assertTrue(tags.get(1049).startsWith("bash\0coreutils\0"), "requires the dependencies");
        assertTrue(tags.get(1024).contains("ln -sf \"$I4J_INSTALL_LOCATION/bin/hello\" /usr/local/bin/"), "post-install links the launcher");
        assertTrue(tags.get(1025).contains("rm \"/usr/local/bin/hello\""), "pre-uninstall removes the link");

        Map<String, CpioArchiveEntry> entries = new HashMap<>();
        Map<String, String> contents = new HashMap<>();
        // The payload stream runs straight over the remaining bytes of the file's array, starting
        // where the main header ended.
        try (CpioArchiveInputStream cpio = new CpioArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(buffer.array(), buffer.position(), buffer.remaining())))) {
            for (CpioArchiveEntry entry = cpio.getNextEntry(); entry != null; entry = cpio.getNextEntry()) {
                entries.put(entry.getName(), entry);
                contents.put(entry.getName(), new String(cpio.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(UnixMediaBuild.README, contents.get("./opt/myapp/README.txt"));
        // Masking with 0777 leaves only the permission bits.
        assertEquals(0755, entries.get("./opt/myapp/bin/tool.sh").getMode() & 0777);
        assertTrue(entries.get("./opt/myapp/bin").isDirectory());
    }

    /**
     * Moves past a header: 16 bytes of intro, 16 bytes per index entry and the data store; the
     * signature header is padded to 8 bytes.
     */
    private static void skipHeader(ByteBuffer buffer, boolean padded) {
        assertEquals(HEADER_MAGIC, buffer.getInt(buffer.position()));
        // The index count is at intro + 8 and the data store size at intro + 12. With 10 entries
        // and 300 store bytes starting from 96, the end is 96 + 16 + 160 + 300 = 572.
        int end = buffer.position() + 16 + 16 * buffer.getInt(buffer.position() + 8) + buffer.getInt(buffer.position() + 12);
        // Rounds up to a multiple of 8, so 572 becomes 576, while a multiple of 8 stays as it is.
        buffer.position(padded ? (end + 7) & ~7 : end);
    }

    /**
     * The string tags (type 6) and string arrays (type 8, NUL between the strings) of the header at
     * the buffer's position, which moves past it.
     */
    private static Map<Integer, String> readStringTags(ByteBuffer buffer) {
        int start = buffer.position();
        int count = buffer.getInt(start + 8);
        int store = start + 16 + 16 * count;
        Map<Integer, String> tags = new HashMap<>();
        for (int i = 0; i < count; i++) {
            int entry = start + 16 + 16 * i;
            // Each 16-byte index entry holds the tag, the type, the data offset into the store and
            // the count, in that order.
            if (buffer.getInt(entry + 4) == 6 || buffer.getInt(entry + 4) == 8) {
                int offset = store + buffer.getInt(entry + 8);
                int length = 0;
                // Walks the store counting NUL bytes until count strings have ended, so length
                // includes the final NUL, which length - 1 drops. For "bash\0coreutils\0" with
                // count 2, length is 15 and the string is "bash\0coreutils".
                for (int strings = buffer.getInt(entry + 12); strings > 0; length++) {
                    strings -= buffer.get(offset + length) == 0 ? 1 : 0;
                }
                tags.put(buffer.getInt(entry), new String(buffer.array(), offset, length - 1, StandardCharsets.UTF_8));
            }
        }
        // The main header has no padding, so the payload begins right at its end.
        skipHeader(buffer, false);
        return tags;
    }
}

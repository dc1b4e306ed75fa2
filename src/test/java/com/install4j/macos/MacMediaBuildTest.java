/*
 * Builds macOS media from a generated project and checks them by parsing the output files
 * directly. build writes the key store, the input files and the project, unlocks the key store and
 * builds each medium at its own step into dir/media. The tests then open each DMG with readUdif,
 * which rebuilds the raw disk from the image's chunk table, and readHfs, which walks the HFS+
 * catalog into a path-to-content map; readTgz does the same for the tar archive. Signatures are
 * checked with the signing fixtures against the certificate that build returns, and code directory
 * hashes are compared with SHA-256 of the files they bind.
 */
package com.install4j.macos;

import com.install4j.codesign.SignatureProvider;
import com.install4j.codesign.SigningFixtures;
import com.install4j.config.ProjectConfig;
import com.install4j.jdkdownload.UnixMediaBuild;
import com.install4j.launcher.Platform;
import com.install4j.runtime.beans.applications.InstallerApplication;
import com.install4j.signing.mac.MacKeystore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xmlwise.Plist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Builds a project with one GUI launcher into macOS folder archives, a DMG and a .tgz, signed with
 * a PKCS #12 key store, and reads both media back: the DMG through its UDIF chunks and the HFS+
 * catalog. The media are built behind the licence gate, at their own build step.
 */
class MacMediaBuildTest {
    /**
     * Path prefix of the launcher bundle's Contents folder inside both media.
     */
    private static final String APP = "myapp/Hello.app/Contents/";

    /**
     * Project directory; media are built into its media subfolder.
     */
    @TempDir
    File dir;

    @Test
    void buildsSignedDmgAndTgz() throws Exception {
        // Two folder-archive media: the first keeps the default format, which gives a .dmg, and
        // the second is built as tgz.
        X509Certificate certificate = build("<macosFolderArchive id=\"1\" name=\"DMG\" fileName=\"hello_dmg\" />\n"
                + "    <macosFolderArchive id=\"2\" name=\"TGZ\" fileName=\"hello_tgz\" archiveFormat=\"tgz\" />");

        File media = new File(dir, "media");
        byte[] dmgImage = Files.readAllBytes(new File(media, "hello_dmg.dmg").toPath());
        // Both readers return path-sorted maps, so the same expectations hold for the tar and for
        // the disk image.
        for (Map<String, byte[]> files : List.of(readTgz(new File(media, "hello_tgz.tgz")), readHfs(readUdif(dmgImage)))) {
            // Only regular files are listed; directories do not appear, and neither does the
            // volume's root folder name.
            assertEquals(List.of("myapp/.install4j/build.uuid", "myapp/.install4j/install4j", "myapp/.install4j/installation.properties",
                    APP + "Info.plist", APP + "MacOS/Hello", APP + "PkgInfo", APP + "_CodeSignature/CodeResources",
                    "myapp/app.jar", "myapp/hello.txt"), List.copyOf(files.keySet()));
            Map<String, Object> info = Plist.fromXml(new String(files.get(APP + "Info.plist"), StandardCharsets.UTF_8));
            assertEquals("Hello", info.get("CFBundleExecutable"));
            assertEquals("APPL", info.get("CFBundlePackageType"));
            assertEquals("1.0", info.get("CFBundleShortVersionString"));
            // Made from the project's applicationId and the launcher name.
            assertEquals("com.install4j.1234-5678.Hello", info.get("CFBundleIdentifier"));
            Map<?, ?> java = (Map<?, ?>) info.get("Java");
            assertEquals("hello.Main", java.get("MainClass"));
            // The class path is relative to the app bundle and reaches app.jar beside it.
            assertEquals(List.of("$APP_PACKAGE/../app.jar"), java.get("ClassPath"));

            for (String binary : List.of(APP + "MacOS/Hello", "myapp/.install4j/install4j")) {
                // The launcher and the installation's own binary both carry a CMS signature from
                // the key store's certificate.
                SigningFixtures.verifyCms(SigningFixtures.codeSignature(files.get(binary)), certificate);
            }
            // the launcher's code directory binds Info.plist (slot 1) and CodeResources (slot 3)
            byte[] codeDirectory = SigningFixtures.codeSignature(files.get(APP + "MacOS/Hello")).get(0);
            // Hash offset at byte 16 of the code directory; special slot n sits 32·n bytes in
            // front of it, one SHA-256 hash per slot.
            int hashes = ByteBuffer.wrap(codeDirectory).getInt(16);
            // Slot 1 spans hashes-32 to hashes, e.g. bytes 168 to 200 when hashes is 200.
            assertArrayEquals(sha256(files.get(APP + "Info.plist")), Arrays.copyOfRange(codeDirectory, hashes - 32, hashes));
            // Slot 3 spans hashes-96 to hashes-64, e.g. bytes 104 to 136 when hashes is 200.
            assertArrayEquals(sha256(files.get(APP + "_CodeSignature/CodeResources")), Arrays.copyOfRange(codeDirectory, hashes - 96, hashes - 64));
        }

        // the image's own signature covers everything in front of it with one hash
        ByteBuffer koly = ByteBuffer.wrap(dmgImage, dmgImage.length - 512, 512).slice();
        // The last 512 bytes of the image are its trailer; it holds the signature's offset at
        // 0x128 and its length at 0x130, both 64-bit.
        int signatureOffset = (int) koly.getLong(0x128);
        Map<Integer, byte[]> blobs = SigningFixtures.blobs(Arrays.copyOfRange(dmgImage, signatureOffset, signatureOffset + (int) koly.getLong(0x130)));
        // Blob 0 is the image's code directory; its first code slot at the hash offset holds the
        // hash of all the bytes before the signature.
        int hashes = ByteBuffer.wrap(blobs.get(0)).getInt(16);
        assertArrayEquals(sha256(Arrays.copyOf(dmgImage, signatureOffset)), Arrays.copyOfRange(blobs.get(0), hashes, hashes + 32));
        SigningFixtures.verifyCms(blobs, certificate);
    }

    /**
     * The installers in DMGs and the single bundle archive sign every binary they hold; the JRE
     * bundle's libjli.dylib keeps the bundle's identity, and the archive holds the one bundle that
     * its bundle name names.
     */
    @Test
    void installersAndSingleBundleArchiveSignEveryBinary() throws Exception {
        // writeJre lays out jre.bundle/Contents in the project directory; an Info.plist with an
        // identifier is added for this test.
        File jre = writeJre();
        Files.writeString(new File(jre, "Info.plist").toPath(), Plist.toPlist(Map.of("CFBundleIdentifier", "net.java.openjdk.jre", "JavaVM", Map.of("JVMVersion", "17"))));
        // The same pre-created JRE bundle element goes into each of the three media.
        String bundle = "<jreBundle source=\"preCreated\" manual=\"true\" bundleName=\"jre.bundle\" />";
        // The single-bundle media name launcher 3, the Hello launcher that build defines.
        X509Certificate certificate = build("<macosFolder id=\"1\" fileName=\"folder\">" + bundle + "</macosFolder>\n"
                + "    <macosSingleBundle id=\"2\" fileName=\"single\" bundleName=\"Hello World\" launcherId=\"3\">" + bundle + "</macosSingleBundle>\n"
                + "    <macosSingleBundleArchive id=\"4\" fileName=\"archive\" bundleName=\"Hello World\" launcherId=\"3\">" + bundle + "</macosSingleBundleArchive>");

        // the installer, the launchers, the stub, the JRE's library and its signed copy
        Map<String, Integer> binaryCounts = Map.of("folder", 6, "single", 5, "archive", 4);
        for (String name : binaryCounts.keySet()) {
            // All three media are DMGs, read through the same two parsers.
            Map<String, byte[]> files = readHfs(readUdif(Files.readAllBytes(new File(dir, "media/" + name + ".dmg").toPath())));
            int binaries = 0;
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                // A file counts as a binary when its first four bytes, read little-endian, are the
                // 64-bit Mach-O magic; the length check keeps the read inside the file.
                if (file.getValue().length > 4 && ByteBuffer.wrap(file.getValue()).order(ByteOrder.LITTLE_ENDIAN).getInt(0) == 0xfeedfacf) {
                    Map<Integer, byte[]> signature = SigningFixtures.codeSignature(file.getValue());
                    SigningFixtures.verifyCms(signature, certificate);
                    // The library below jre.bundle's MacOS folder has to be signed under the
                    // bundle's identifier.
                    if (file.getKey().endsWith("jre.bundle/Contents/MacOS/libjli.dylib")) {
                        byte[] directory = signature.get(0);
                        // Identifier offset at byte 20 of the code directory; the string runs up
                        // to its first NUL.
                        int identifier = ByteBuffer.wrap(directory).getInt(20);
                        assertEquals("net.java.openjdk.jre", new String(directory, identifier, directory.length - identifier, StandardCharsets.US_ASCII).split("\0")[0]);
                    }
                    binaries++;
                }
            }
            // The failure message names the medium.
            assertEquals(binaryCounts.get(name), binaries, name);
            if (name.equals("archive")) {
                // Every path in the single-bundle archive starts with the one bundle folder that
                // bundleName names.
                assertEquals(Set.of("Hello World.app"), files.keySet().stream().map(path -> path.substring(0, path.indexOf('/'))).collect(Collectors.toSet()));
            }
        }
    }

    /**
     * A JRE bundle without an Info.plist is archived unsigned, with its libjli.dylib in place.
     */
    @Test
    void jreBundleLeftUnsignedKeepsItsLibjli() throws Exception {
        writeJre();
        // No Info.plist is written here, unlike in the previous test.
        build("<macosFolder id=\"1\" fileName=\"folder\"><jreBundle source=\"preCreated\" manual=\"true\" bundleName=\"jre.bundle\" /></macosFolder>");
        Map<String, byte[]> files = readHfs(readUdif(Files.readAllBytes(new File(dir, "media/folder.dmg").toPath())));
        // Only presence is checked, below the bundle's MacOS folder.
        assertTrue(files.keySet().stream().anyMatch(path -> path.endsWith("jre.bundle/Contents/MacOS/libjli.dylib")), files.keySet().toString());
    }

    /**
     * The Contents folder of a JRE bundle with a Mach-O libjli.dylib, linked from MacOS.
     */
    private File writeJre() throws Exception {
        File jre = new File(dir, "jre.bundle/Contents");
        // The real library goes below Home/lib; MacOS gets only a link.
        new File(jre, "Home/lib").mkdirs();
        new File(jre, "MacOS").mkdirs();
        Files.write(new File(jre, "Home/lib/libjli.dylib").toPath(), SigningFixtures.macho());
        // The link target is relative, resolved from the MacOS folder up to ../Home/lib.
        Files.createSymbolicLink(new File(jre, "MacOS/libjli.dylib").toPath(), new File("../Home/lib/libjli.dylib").toPath());
        return jre;
    }

    /**
     * Writes the project file with the media, builds them with macOS signing on, with the native
     * launcher stub of the program's installation directory, and returns the signing certificate.
     */
    private X509Certificate build(String mediaSets) throws Exception {
        File keystore = new File(dir, "mac.p12");
        // Writes the PKCS #12 key store that the project's macPkcs12File names, relative to dir.
        X509Certificate certificate = SigningFixtures.createKeystore(keystore);
        Files.writeString(new File(dir, "hello.txt").toPath(), "hello\n");
        Files.writeString(new File(dir, "app.jar").toPath(), "classes\n");
        File projectFile = new File(dir, "hello.install4j");
        // macOS signing is on with that key store; the timestamp URL comes from the fixtures
        // through a compiler variable, and launcher id 3 is the one that single-bundle media refer
        // to.
        Files.writeString(projectFile.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<install4j version=\"8.0\" formatVersion=\"8\">\n"
                + "  <generalSettings fullName=\"My Application\" shortName=\"myapp\" version=\"1.0\" applicationId=\"1234-5678\" mediaDir=\"media\">\n"
                + "    <codeSigning macEnabled=\"true\" macPkcs12File=\"mac.p12\" /></generalSettings>\n"
                + "  <compilerVariables><variable name=\"sys.ext.macTimestampUrl\" value=\"" + SigningFixtures.timestampUrl() + "\" /></compilerVariables>\n"
                + "  <mediaSets>" + mediaSets + "</mediaSets>\n"
                + "  <launchers><launcher id=\"3\" name=\"Hello\">\n"
                + "    <java mainClass=\"hello.Main\"><classPath><entry>app.jar</entry></classPath></java></launcher></launchers>\n"
                + "  <files><entry source=\"hello.txt\" /><entry source=\"app.jar\" /></files>\n"
                + "  <applications><config type=\"APPLICATION\" id=\"installer\" beanClass=\"" + InstallerApplication.class.getName() + "\" /></applications>\n"
                + "</install4j>\n");

        // unlocked in an earlier build of the session, as the Build view keeps key stores
        MacKeystore macKeystore = new MacKeystore(keystore, false);
        macKeystore.unlock(SigningFixtures.PASSWORD);
        Map<Platform, SignatureProvider> certificates = new EnumMap<>(Platform.class);
        // Only macOS gets a signer; the unlocked key store is passed to the build as that signer.
        certificates.put(Platform.MACOS, macKeystore);
        // The returned files are not needed; the tests read the media back from dir/media.
        UnixMediaBuild.buildAtOwnStep(ProjectConfig.loadFromPath(projectFile.getPath()), certificates);
        return certificate;
    }

    /**
     * Kept sorted by path in a TreeMap; directories and links are left out.
     */
    private static Map<String, byte[]> readTgz(File file) throws Exception {
        Map<String, byte[]> files = new TreeMap<>();
        try (TarArchiveInputStream in = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(file)))) {
            for (TarArchiveEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (entry.isFile()) {
                    files.put(entry.getName(), in.readAllBytes());
                }
                if (entry.getName().endsWith("MacOS/Hello")) {
                    // Masked to the permission bits so that the file type bits in the mode don't
                    // matter.
                    assertEquals(0755, entry.getMode() & 0777);
                }
            }
        }
        return files;
    }

    /**
     * The disk the UDIF image holds: its "mish" block table lists raw and zlib chunks.
     */
    private static byte[] readUdif(byte[] image) throws Exception {
        // slice makes every later offset relative to the start of the trailer.
        ByteBuffer koly = ByteBuffer.wrap(image, image.length - 512, 512).slice();
        // The trailer's magic is checked before its offsets are used.
        assertEquals(0x6b6f6c79, koly.getInt(0));
        // The XML property list's offset at 0xd8 and its length at 0xe0 locate the resource fork.
        Map<String, Object> plist = Plist.fromXml(new String(image, (int) koly.getLong(0xd8), (int) koly.getLong(0xe0), StandardCharsets.UTF_8));
        // Only the first blkx partition is read.
        Map<?, ?> partition = (Map<?, ?>) ((List<?>) ((Map<?, ?>) plist.get("resource-fork")).get("blkx")).get(0);
        // Block table from the partition's Data bytes: run count at 0xc8, then 40-byte entries
        // from 0xcc.
        ByteBuffer table = ByteBuffer.wrap((byte[]) partition.get("Data"));
        ByteArrayOutputStream disk = new ByteArrayOutputStream();
        // Each entry holds its type at 0, sector count at 16, stored offset at 24 and stored
        // length at 32.
        for (int run = 0, entry = 0xcc; run < table.getInt(0xc8); run++, entry += 40) {
            // Copies the chunk's stored bytes; chunks of other types are written as they are.
            byte[] chunk = Arrays.copyOfRange(image, (int) table.getLong(entry + 24), (int) (table.getLong(entry + 24) + table.getLong(entry + 32)));
            // Chunks of this type are inflated to sector count times 512 bytes, e.g. 8 sectors
            // give 4096 bytes, and inflate has to fill the buffer exactly.
            if (table.getInt(entry) == 0x80000005) {
                Inflater inflater = new Inflater();
                inflater.setInput(chunk);
                chunk = new byte[(int) table.getLong(entry + 16) * 512];
                assertEquals(chunk.length, inflater.inflate(chunk));
            }
            // Chunks are appended in table order, so the result is the disk from its first sector
            // on.
            disk.write(chunk);
        }
        return disk.toByteArray();
    }

    /**
     * The files of an HFS+ volume by their path below the volume's root folder, read from the
     * leaf nodes of the catalog B-tree (first extents only).
     */
    private static Map<String, byte[]> readHfs(byte[] volume) {
        ByteBuffer v = ByteBuffer.wrap(volume);
        // The volume header starts at byte 1024, and its signature is checked first.
        assertEquals(0x482b, v.getShort(1024));
        // Allocation block size at header offset 40.
        int blockSize = v.getInt(1024 + 40);
        // Start block of the catalog file's first extent, turned into a byte offset.
        int catalog = v.getInt(1024 + 0x110 + 16) * blockSize;
        // Node size from the catalog's header node, 32 bytes into the catalog.
        int nodeSize = v.getShort(catalog + 32) & 0xffff;
        // Catalog node id mapped to parent id, name and content, with null content for folders.
        Map<Integer, Object[]> items = new HashMap<>();
        // Starts at the first leaf node and follows each node's forward link, at the node's start,
        // until it is 0.
        for (int node = v.getInt(catalog + 24); node != 0; node = v.getInt(catalog + node * nodeSize)) {
            int start = catalog + node * nodeSize;
            // Record count at byte 10 of the node descriptor.
            for (int i = 0; i < v.getShort(start + 10); i++) {
                // Record offsets are 16-bit values stored backwards from the node's end: record
                // i's offset sits at nodeSize - 2(i+1).
                int key = start + (v.getShort(start + nodeSize - 2 * (i + 1)) & 0xffff);
                // The data follows the key, whose 16-bit length excludes the length field itself,
                // hence the + 2.
                int data = key + 2 + v.getShort(key);
                // The key holds the parent id at +2, the name's length in UTF-16 units at +6 and
                // the name from +8.
                String name = new String(volume, key + 8, 2 * v.getShort(key + 6), StandardCharsets.UTF_16BE);
                // Only types 1 and 2 are kept, and only type 2 gets content, so type 1 entries act
                // as folders in the path walk.
                if (v.getShort(data) == 1 || v.getShort(data) == 2) {
                    // The data fork's logical size sits at +88 and its first extent's start block
                    // at +104.
                    int block = v.getInt(data + 88 + 16) * blockSize;
                    byte[] content = v.getShort(data) == 2 ? Arrays.copyOfRange(volume, block, block + (int) v.getLong(data + 88)) : null;
                    // Keyed by the record's own id at +8, so that children can look up their
                    // parent.
                    items.put(v.getInt(data + 8), new Object[] {v.getInt(key + 2), name, content});
                }
            }
        }
        Map<String, byte[]> files = new TreeMap<>();
        for (Object[] item : items.values()) {
            // Only entries with content, the files, become map keys.
            if (item[2] != null) {
                String path = (String) item[1];
                // Walks up parent ids, prefixing names, until the parent's own parent id is 1, so
                // the root folder's name never enters the path; e.g. a file hello.txt in folder
                // myapp below the root gives myapp/hello.txt.
                for (Object[] parent = items.get((Integer) item[0]); (Integer) parent[0] != 1; parent = items.get((Integer) parent[0])) {
                    path = parent[1] + "/" + path;
                }
                files.put(path, (byte[]) item[2]);
            }
        }
        return files;
    }

    private static byte[] sha256(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }
}

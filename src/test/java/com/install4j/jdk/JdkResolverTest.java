/*
 * Tests that resolving a provider JDK release downloads its archive over HTTP from a local
 * provider server, unpacks it into a cache below the settings directory and answers later lookups
 * from there. Each test gets fresh archive and settings directories. The setup writes the
 * archives, starts the server on a free port and points the HTTP base URL property and the
 * settings directory at them, and teardown undoes all three. Every resolution goes through the
 * shared resolver singleton, so the cache and platform checks depend on that setup having run
 * first.
 */
package com.install4j.jdk;

import com.install4j.Install4JApplication;
import com.install4j.codesign.SigningFixtures;
import com.install4j.jdk.spi.CommonPlatforms;
import com.install4j.jre.archive.UniversalBundleBuilder;
import com.install4j.runtime.installer.helper.content.HttpRequestHandler;
import com.install4j.runtime.installer.platform.macos.macho.MachoCpuType;
import com.melmedor.errors.JdkLookupException;
import com.sun.net.httpserver.HttpServer;
import jdkserver.JdkProviderServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.ModuleVisitor;
import org.objectweb.asm.Opcodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A JDK release chosen from a provider is downloaded from the provider stand-in, extracted into the
 * JRE cache of the settings directory and from then on taken from there.
 */
class JdkResolverTest {
    /**
     * Holds the JDK archives the server publishes; JUnit makes a new one for each test.
     */
    @TempDir
    File archives;
    /**
     * Settings directory whose jres/original folder is expected to receive the cached downloads.
     */
    @TempDir
    File settings;
    private HttpServer server;
    /**
     * One progress display is passed to every resolution.
     */
    private final ConsoleProgressDisplay progress = new ConsoleProgressDisplay();

    @BeforeEach
    void startServer() throws Exception {
        // A Linux x64 JDK 17 whose archive holds a jmod, so module names can later be read from
        // the cached bundle.
        JdkArchives.write(archives, "jdk17.tar.gz", "jdk-17.0.15+6", "17.0.15", "17.0.15+6", "Linux", "x86_64",
                Map.of("bin/java", new byte[] {1}, "jmods/demo.app.jmod", jmod("demo.app", "java.desktop")));
        // A Windows JDK 21 zip without jmods, for the whole-extraction case.
        JdkArchives.write(archives, "jdk21.zip", "jdk-21.0.2+13", "21.0.2", "21.0.2+13", "Windows", "amd64", Map.of("bin/java.exe", new byte[] {1}));
        byte[] arm64 = SigningFixtures.macho();
        // Copies the Mach-O fixture and overwrites its CPU type field at byte 4, little-endian, so
        // the aarch64 build carries an ARM64 library while the Intel build keeps the fixture's own
        // type.
        ByteBuffer.wrap(arm64).order(ByteOrder.LITTLE_ENDIAN).putInt(4, MachoCpuType.ARM64.getIntValue());
        for (String arch : List.of("x86_64", "aarch64")) {
            // Both macOS builds share the version and a top directory ending in Contents/Home, so
            // they are the two halves of one universal release.
            JdkArchives.write(archives, "jdk17_mac_" + arch + ".tar.gz", "jdk-17.0.15+6/Contents/Home", "17.0.15", "17.0.15+6", "Darwin", arch,
                    Map.of("lib/libjli.dylib", arch.equals("aarch64") ? arm64 : SigningFixtures.macho()));
        }
        // Port 0 lets the system choose a free port, which is read back on the next line.
        server = JdkProviderServer.start(archives, 0, 30);
        // A JVM-wide system property, so it has to be cleared after each test or later tests would
        // reach a stopped server.
        System.setProperty(HttpRequestHandler.BASE_URL_PROPERTY, "http://localhost:" + server.getAddress().getPort());
        Install4JApplication.setUpSettingsDirectory(settings);
    }

    @AfterEach
    void stopServer() {
        // Reset in teardown so that neither the settings directory nor the base URL carries over
        // to the next test.
        Install4JApplication.setUpSettingsDirectory(null);
        System.clearProperty(HttpRequestHandler.BASE_URL_PROPERTY);
        // A zero delay stops the server at once.
        server.stop(0);
    }

    @Test
    void downloadsIntoTheCacheOnceAndListsTheModules() throws Exception {
        ProviderJdkSourceConfig release = new ProviderJdkSourceConfig("Adoptium", "17/jdk-17.0.15+6");
        File bundle = JdkResolver.INSTANCE.resolveJdkForPlatform(release, progress, CommonPlatforms.LINUX_AMD64, false);

        File cacheDir = bundle.getParentFile();
        // Compared as canonical files so that different spellings of the same temp path still
        // match.
        assertEquals(new File(settings, "jres/original").getCanonicalFile(), cacheDir.getParentFile().getCanonicalFile());
        // The cached bundle takes the provider's own archive name, not the name the archive was
        // written under in setup.
        assertEquals("OpenJDK17U-jdk_x64_linux_hotspot_17.0.15_6.tar.gz", bundle.getName());
        // the release file and the jmods are taken out of the archive's top directory
        assertTrue(new File(cacheDir, "release").isFile());
        // The platform is read back from the cache directory, not taken from the request.
        assertEquals(CommonPlatforms.LINUX_AMD64, JdkResolver.INSTANCE.getPlatformInfo(cacheDir));
        assertEquals(List.of("demo.app"), JdkResolver.INSTANCE.readModuleNames(bundle));
        // The mandated java.base that jmod() writes comes first, before the declared java.desktop.
        assertEquals(Map.of("demo.app", List.of("java.base", "java.desktop")), JdkResolver.INSTANCE.readModulesMap(bundle));

        // the second choice of the release is answered from the cache: the provider is gone
        server.stop(0);
        assertEquals(bundle, JdkResolver.INSTANCE.resolveJdkForPlatform(release, progress, CommonPlatforms.LINUX_AMD64, false));
    }

    @Test
    void latestOfACategoryIsCachedAsItsNewestRelease() {
        // "latest" resolves to 17.0.15+6, the only JDK 17 release published.
        File bundle = JdkResolver.INSTANCE.resolveJdkForPlatform(new ProviderJdkSourceConfig("Adoptium", "17/latest"), progress, CommonPlatforms.LINUX_AMD64, false);

        server.stop(0);
        // Both the explicit key and "latest" return the same file while the server is stopped, so
        // "latest" was cached under the concrete release.
        assertEquals(bundle, JdkResolver.INSTANCE.resolveJdkForPlatform(new ProviderJdkSourceConfig("Adoptium", "17/jdk-17.0.15+6"), progress, CommonPlatforms.LINUX_AMD64, false));
        assertEquals(bundle, JdkResolver.INSTANCE.resolveJdkForPlatform(new ProviderJdkSourceConfig("Adoptium", "17/latest"), progress, CommonPlatforms.LINUX_AMD64, false));
    }

    @Test
    void jdkWithoutJmodsIsExtractedWhole() {
        File bundle = JdkResolver.INSTANCE.resolveJdkForPlatform(new ProviderJdkSourceConfig("Adoptium", "21/jdk-21.0.2+13"), progress,
                CommonPlatforms.WINDOWS_AMD64, false);

        // The archive's top directory is stripped, so bin/java.exe lands directly below extracted.
        assertTrue(new File(bundle.getParentFile(), "extracted/bin/java.exe").isFile());
        assertFalse(new File(bundle.getParentFile(), "extracted/jdk-21.0.2+13").exists());
        // This JDK has no jmods, so no module names are listed and the result is null.
        assertNull(JdkResolver.INSTANCE.readModuleNames(bundle));
    }

    @Test
    void macosUniversalMergesTheIntelAndTheArmBuild() throws Exception {
        File bundle = JdkResolver.INSTANCE.resolveJdkForPlatform(new ProviderJdkSourceConfig("Adoptium", "17/jdk-17.0.15+6"), progress,
                CommonPlatforms.MACOS_UNIVERSAL, false);

        assertEquals(CommonPlatforms.MACOS_UNIVERSAL, JdkResolver.INSTANCE.getPlatformInfo(bundle.getParentFile()));
        // The merged libjli.dylib holds the Intel slice first, then the ARM64 slice.
        assertEquals(List.of(MachoCpuType.X86_64, MachoCpuType.ARM64),
                MachoCpuType.getCpuTypes(new File(bundle.getParentFile(), "extracted/Contents/Home/lib/libjli.dylib")));
    }

    @Test
    void universalBundleWhoseArmBuildEndsInADirectoryIsWritten(@TempDir File dir) throws Exception {
        File amd64 = JdkArchives.write(dir, "x64.tar.gz", "jdk", "17", "17", "Darwin", "x86_64", Map.of("bin/java", new byte[] {1}));
        // The aarch64 archive holds only an empty lib/ directory entry, so its tree ends in a
        // directory where the Intel one has a file.
        File aarch64 = JdkArchives.write(dir, "arm.tar.gz", "jdk", "17", "17", "Darwin", "aarch64", Map.of("lib/", new byte[0]));
        File universal = new File(dir, "universal.tar.gz");

        new UniversalBundleBuilder(dir, amd64, aarch64).createUniversalBundle(universal);
        assertTrue(universal.length() > 0);
    }

    @Test
    void unknownProviderAndMissingPlatformFail() {
        JdkLookupException unknown = assertThrows(JdkLookupException.class, () ->
                JdkResolver.INSTANCE.resolveJdkForPlatform(new ProviderJdkSourceConfig("NoSuchProvider", "17/latest"), progress, CommonPlatforms.LINUX_AMD64, false));
        // An unknown provider id fails with the id in the message, before anything is downloaded.
        assertEquals("JDK provider with id NoSuchProvider not found", unknown.getMessage());

        PlatformNotFoundException missing = assertThrows(PlatformNotFoundException.class, () ->
                JdkResolver.INSTANCE.resolveJdkForPlatform(new ProviderJdkSourceConfig("Adoptium", "17/jdk-17.0.15+6"), progress, CommonPlatforms.WINDOWS_AMD64, false));
        assertEquals("Platform windows-amd64 not found in JDK release", missing.getMessage());
    }

    /**
     * A jmod file: its magic number, then a zip with the module descriptor.
     */
    private static byte[] jmod(String name, String requires) throws IOException {
        // Flags 0: a module-info has no code, so no frames or maximums need computing.
        ClassWriter classWriter = new ClassWriter(0);
        classWriter.visit(Opcodes.V11, Opcodes.ACC_MODULE, "module-info", null, null, null);
        ModuleVisitor module = classWriter.visitModule(name, 0, null);
        // java.base is marked mandated, matching the implicit dependency every module has on it.
        module.visitRequire("java.base", Opcodes.ACC_MANDATED, null);
        module.visitRequire(requires, 0, null);
        module.visitEnd();
        classWriter.visitEnd();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The four jmod header bytes come before the zip; ISO-8859-1 maps each char to exactly one
        // byte.
        out.write("JM\1\0".getBytes(StandardCharsets.ISO_8859_1));
        // Closing the zip writes its central directory, which has to happen before the bytes are
        // taken.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // A jmod keeps its class files below classes/.
            zip.putNextEntry(new ZipEntry("classes/module-info.class"));
            zip.write(classWriter.toByteArray());
        }
        return out.toByteArray();
    }
}

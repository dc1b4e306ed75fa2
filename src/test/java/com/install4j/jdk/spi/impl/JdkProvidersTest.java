/*
 * Runs every JDK provider against one local server that is started once for the class and reached
 * through the HTTP base URL property. Each provider test renders the provider's release tree with
 * tree and show, so a single string comparison checks categories, their order, release keys and
 * platforms together. The static archive directory and the server are shared by all tests, which
 * only read from them.
 */
package com.install4j.jdk.spi.impl;

import com.install4j.jdk.JdkArchives;
import com.install4j.jdk.spi.JdkCategoryNode;
import com.install4j.jdk.spi.JdkNode;
import com.install4j.jdk.spi.JdkProvider;
import com.install4j.jdk.spi.JdkReleaseNode;
import com.install4j.runtime.installer.helper.content.HttpRequestHandler;
import com.sun.net.httpserver.HttpServer;
import jdkserver.JdkProviderServer;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each provider reads the release listing of its own service, served by the stand-in from three
 * archives: 17.0.15+6 for Linux x64 (tar.gz), 21.0.2+13 for Windows x64 (zip) and for macOS
 * aarch64 (tar.gz). The trees are shown as "category: release key [platforms]".
 */
class JdkProvidersTest {
    @TempDir
    static File archives;
    private static HttpServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // The same single file goes into all three archives; only names, versions and platforms
        // differ.
        Map<String, byte[]> files = Map.of("bin/java", new byte[] {1});
        JdkArchives.write(archives, "jdk17-linux.tar.gz", "jdk-17.0.15+6", "17.0.15", "17.0.15+6", "Linux", "x86_64", files);
        JdkArchives.write(archives, "jdk21-windows.zip", "jdk-21.0.2+13", "21.0.2", "21.0.2+13", "Windows", "amd64", files);
        JdkArchives.write(archives, "jdk21-mac.tar.gz", "jdk-21.0.2+13", "21.0.2", "21.0.2+13", "Darwin", "aarch64", files);
        // Port 0 lets the system pick a free port.
        server = JdkProviderServer.start(archives, 0, 1);
        System.setProperty(HttpRequestHandler.BASE_URL_PROPERTY, "http://localhost:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stopServer() {
        System.clearProperty(HttpRequestHandler.BASE_URL_PROPERTY);
        server.stop(0);
    }

    /**
     * Release versions compare by their numbers, so update 10 is newer than update 9.
     */
    @Test
    void releaseVersionsCompareByNumber() {
        // Compared as numbers: 10 beats 9, although "10" sorts before "9" as text.
        assertTrue(new JdkVersion("11.0.10", "a", "11.0.10").compareTo(new JdkVersion("11.0.9", "b", "11.0.9")) > 0);
        // The same holds for the 8uNN form: 8u9 is older than 8u10.
        assertTrue(new JdkVersion("8u9", "c", "1.8.0_9").compareTo(new JdkVersion("8u10", "d", "1.8.0_10")) < 0);
    }

    @Test
    void adoptOpenJdk() {
        // Categories come newest first, and the two 21 archives merge into one release that lists
        // both platforms.
        assertEquals("21: 21/jdk-21.0.2+13 [macos-aarch64, windows-amd64]; 17: 17/jdk-17.0.15+6 [linux-amd64]", tree(new AdoptOpenJdkProvider()));
    }

    @Test
    void adoptium() {
        assertEquals("21: 21/jdk-21.0.2+13 [macos-aarch64, windows-amd64]; 17: 17/jdk-17.0.15+6 [linux-amd64]", tree(new AdoptiumProvider()));
    }

    @Test
    void corretto() {
        // no macOS aarch64 downloads; the 11 and 8 repositories exist without releases
        assertEquals("21: 21/21.0.2.13.1 [windows-amd64]; 17: 17/17.0.15.6.1 [linux-amd64]; 11: ; 8: ", tree(new CorrettoProvider()));
    }

    @Test
    void jetBrainsRuntime() {
        // the listing has .tar.gz files only
        assertEquals("21: 21/21.0.2-b13 [macos-aarch64]; 17: 17/17.0.15-b6 [linux-amd64]", tree(new JbrJdkProvider()));
    }

    @Test
    void liberica() {
        // Keys here are the bare version, without the "jdk-" prefix.
        assertEquals("21: 21/21.0.2+13 [macos-aarch64, windows-amd64]; 17: 17/17.0.15+6 [linux-amd64]", tree(new LibericaProvider()));
    }

    @Test
    void semeru() {
        // repositories are probed from 16 up to the first missing one, then 11 and 8
        assertEquals("21: 21/21.0.2+13 [macos-aarch64, windows-amd64]; 20: ; 19: ; 18: ; 17: 17/17.0.15+6 [linux-amd64]; 16: ; 11: ; 8: ",
                tree(new SemeruProvider()));
    }

    @Test
    void zulu() {
        // Keys carry only the version number, without the build.
        assertEquals("21: 21/21.0.2 [macos-aarch64, windows-amd64]; 17: 17/17.0.15 [linux-amd64]", tree(new ZuluProvider()));
    }

    /**
     * Top-level categories are joined with "; ".
     */
    private static String tree(JdkProvider provider) {
        return show(provider.getReleases(), "; ");
    }

    /**
     * Recurses into categories. A release prints its key and its platforms collection as it is,
     * and an empty category prints as "name: ".
     */
    private static String show(Collection<JdkNode> nodes, String separator) {
        return nodes.stream().map(node -> node instanceof JdkCategoryNode
                ? node.getDisplayName() + ": " + show(((JdkCategoryNode)node).getChildren(), ", ")
                : ((JdkReleaseNode)node).getConfigKey() + " " + ((JdkReleaseNode)node).getPlatforms()).collect(Collectors.joining(separator));
    }
}

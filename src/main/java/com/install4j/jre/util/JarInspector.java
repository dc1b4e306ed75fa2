package com.install4j.jre.util;

import com.melmedor.errors.JdkLookupException;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Checks JAR files of a JRE before they are packed with Pack200.
 */
public class JarInspector {

    /**
     * Signed JARs are not packed, because repacking changes the bytes that their signatures cover.
     * A JAR counts as signed when META-INF holds a signature file (.SF).
     *
     * @throws JdkLookupException if the JAR cannot be read
     */
    public static boolean isExcludedFromPacking(File jarFile) throws JdkLookupException {
        try (ZipFile zipFile = new ZipFile(jarFile)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName().toUpperCase(Locale.ROOT);
                if (name.startsWith("META-INF/") && name.indexOf('/', 9) < 0 && name.endsWith(".SF")) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            throw new JdkLookupException("Cannot read " + jarFile + ": " + e.getMessage());
        }
    }
}

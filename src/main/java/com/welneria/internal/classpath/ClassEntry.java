package com.welneria.internal.classpath;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One class found on a class or module path, either a class file in a directory or an entry of an
 * archive (JAR or JMOD).
 */
public class ClassEntry {
    private final String className;
    private final File file;
    private final String archiveEntryName;

    /**
     * A class file in a directory.
     *
     * @param className the class name with dots, for example "com.example.Main" or "module-info"
     */
    public ClassEntry(String className, File classFile) {
        this(className, classFile, null);
    }

    /**
     * An entry of an archive, for example "classes/module-info.class" in a JMOD file.
     */
    public ClassEntry(String className, File archive, String archiveEntryName) {
        this.className = className;
        this.file = archive;
        this.archiveEntryName = archiveEntryName;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Parses the class file.
     */
    public ClassFile readClassFile() throws IOException, InvalidByteCodeException {
        if (archiveEntryName == null) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                return ClassFileReader.readFromInputStream(in);
            }
        }
        try (ZipFile zipFile = new ZipFile(file)) {
            ZipEntry entry = zipFile.getEntry(archiveEntryName);
            if (entry == null) {
                throw new IOException("No entry " + archiveEntryName + " in " + file);
            }
            try (InputStream in = zipFile.getInputStream(entry)) {
                return ClassFileReader.readFromInputStream(in);
            }
        }
    }
}

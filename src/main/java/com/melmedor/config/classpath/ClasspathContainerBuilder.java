package com.melmedor.config.classpath;

import com.melmedor.config.ClasspathEntryType;
import com.melmedor.config.classpath.entries.ArchiveEntry;
import com.melmedor.config.classpath.entries.DirectoryEntry;
import com.melmedor.config.classpath.entries.EnvVarEntry;
import com.melmedor.config.classpath.entries.ScanDirectoryEntry;
import com.melmedor.config.classpath.entries.VariableEntry;
import com.welneria.internal.classpath.CancellationCheck;
import com.welneria.internal.classpath.ClassEntry;
import com.welneria.internal.classpath.ClassEntryFilter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Resolves the entries of a class or module path to the archives and class directories they
 * stand for, so that the classes in them can be searched.
 */
public class ClasspathContainerBuilder {

    /**
     * On a module path a directory entry holds modules, each an archive or a directory; on a class
     * path it is the root of a class tree. Compiler variables are read from the entries' config.
     * An entry may also be a path (a String), as a launcher's class and module paths hold them;
     * resolveEntry finds its files.
     */
    public Container build(ClasspathEntryType type, List<?> entries) {
        List<File> roots = new ArrayList<>();
        for (Object entry : entries) {
            if (entry instanceof String) {
                for (File file : resolveEntry(type, (String)entry)) {
                    if (type == ClasspathEntryType.MODULE && file.isDirectory() && !new File(file, "module-info.class").isFile()) {
                        File[] children = file.listFiles(child -> child.isDirectory() || isArchive(child));
                        roots.addAll(Arrays.asList(children != null ? children : new File[0]));
                    } else {
                        roots.add(file);
                    }
                }
            } else if (entry instanceof ScanDirectoryEntry || (type == ClasspathEntryType.MODULE && entry instanceof DirectoryEntry)) {
                File[] children = ((ArchiveEntry)entry).getBaseFile().listFiles(file -> file.isDirectory() || isArchive(file));
                roots.addAll(Arrays.asList(children != null ? children : new File[0]));
            } else if (entry instanceof ArchiveEntry) {
                roots.add(((ArchiveEntry)entry).getBaseFile());
            } else if (entry instanceof EnvVarEntry) {
                addPathList(roots, System.getenv(((EnvVarEntry)entry).getName(true)), File.pathSeparator);
            } else if (entry instanceof VariableEntry) {
                VariableEntry variable = (VariableEntry)entry;
                String value = variable.getProjectContext().replaceVariables("${compiler:" + variable.getName(true) + "}");
                addPathList(roots, value, variable.getSeparator(true));
            }
        }
        return new Container(roots);
    }

    /**
     * The files a path entry stands for; here the path itself. Subclasses map paths that are
     * relative to an installation to the files that are installed there.
     */
    protected List<File> resolveEntry(ClasspathEntryType type, String path) {
        return Collections.singletonList(new File(path));
    }

    private static void addPathList(List<File> roots, String pathList, String separator) {
        if (pathList != null && !pathList.isEmpty()) {
            for (String path : pathList.split(Pattern.quote(separator))) {
                if (!path.trim().isEmpty()) {
                    roots.add(new File(path.trim()));
                }
            }
        }
    }

    private static boolean isArchive(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".jar") || name.endsWith(".zip");
    }

    /**
     * The archives and class directories of a path. Roots that do not exist are skipped.
     */
    public static class Container {
        private final List<File> roots;

        Container(List<File> roots) {
            this.roots = roots;
        }

        /**
         * The classes the filter accepts, searched root by root until the check says to stop.
         */
        public List<ClassEntry> filter(ClassEntryFilter filter, CancellationCheck cancellationCheck) {
            List<ClassEntry> result = new ArrayList<>();
            try {
                for (File root : roots) {
                    if (cancellationCheck.isCancelled()) {
                        break;
                    }
                    if (root.isDirectory()) {
                        addDirectoryClasses(root.toPath(), filter, result);
                    } else if (root.isFile()) {
                        addArchiveClasses(root, filter, result);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return result;
        }

        private static void addDirectoryClasses(Path root, ClassEntryFilter filter, List<ClassEntry> result) throws IOException {
            try (Stream<Path> paths = Files.walk(root)) {
                paths.filter(path -> path.toString().endsWith(".class")).forEach(path -> {
                    String name = root.relativize(path).toString().replace(File.separatorChar, '.');
                    add(new ClassEntry(name.substring(0, name.length() - ".class".length()), path.toFile()), filter, result);
                });
            }
        }

        private static void addArchiveClasses(File archive, ClassEntryFilter filter, List<ClassEntry> result) throws IOException {
            try (ZipFile zipFile = new ZipFile(archive)) {
                for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                    String name = entries.nextElement().getName();
                    if (name.endsWith(".class") && !name.startsWith("META-INF/")) {
                        String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
                        add(new ClassEntry(className, archive, name), filter, result);
                    }
                }
            }
        }

        private static void add(ClassEntry entry, ClassEntryFilter filter, List<ClassEntry> result) {
            if (filter.accept(entry)) {
                result.add(entry);
            }
        }
    }
}

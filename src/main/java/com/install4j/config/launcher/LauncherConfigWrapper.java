package com.install4j.config.launcher;

import com.install4j.config.Project;
import com.install4j.config.files.DistributionFiles;
import com.melmedor.config.ClasspathEntryType;
import com.melmedor.config.classpath.ClasspathContainerBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the class and module paths of a project's launchers. Their entries are relative to the
 * installation directory, so each is looked up in the project's distribution files, the way the
 * build lays them out: an entry goes to its target directory under the name of its file or
 * directory.
 */
public class LauncherConfigWrapper extends ClasspathContainerBuilder {
    private final Project project;

    public LauncherConfigWrapper(Project project) {
        this.project = project;
    }

    /**
     * The distribution file or directory installed at the path, or a file inside a distributed
     * directory. On a module path, the archives and exploded modules distributed directly into a
     * directory are its modules.
     * A path that nothing is installed at gives no files.
     */
    @Override
    protected List<File> resolveEntry(ClasspathEntryType type, String path) {
        String installedPath = trimSlashes(path.replace('\\', '/'));
        while (installedPath.startsWith("./")) {
            installedPath = installedPath.substring(2);
        }
        List<File> files = new ArrayList<>();
        for (DistributionFiles.Entry entry : project.getDistributionFiles().getEntries()) {
            File source = entry.getSource();
            String target = trimSlashes(entry.getTarget(true).replace('\\', '/'));
            String installedAt = target.isEmpty() ? source.getName() : target + "/" + source.getName();
            if (installedAt.equals(installedPath)) {
                files.add(source);
            } else if (installedPath.startsWith(installedAt + "/") && source.isDirectory()) {
                files.add(new File(source, installedPath.substring(installedAt.length() + 1)));
            } else if (type == ClasspathEntryType.MODULE && target.equals(installedPath)
                    && (source.isFile() || new File(source, "module-info.class").isFile())) {
                files.add(source);
            }
        }
        return files;
    }

    private static String trimSlashes(String path) {
        String result = path;
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}

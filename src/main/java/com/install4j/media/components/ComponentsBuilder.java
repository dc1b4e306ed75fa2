package com.install4j.media.components;

import com.install4j.api.context.UninstallMode;
import com.install4j.config.Project;
import com.install4j.config.files.DistributionFiles;
import com.install4j.config.files.FileOptions;
import com.install4j.config.launcher.LauncherConfig;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.jdkdownload.BuildOptions;
import com.melmedor.errors.LauncherException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Fills the installation tree of a media file with the project's files and launchers.
 */
public class ComponentsBuilder {
    private final boolean includeLaunchers;
    private final boolean launchersOnly;
    private final BuildContext context;
    private final LauncherSink launcherSink;
    private final BuildOptions options;

    /**
     * @param includeLaunchers whether the project's launchers are added
     * @param launchersOnly    whether the project's files are left out
     * @param launcherSink     generates the launchers for the media file's platform
     */
    public ComponentsBuilder(boolean includeLaunchers, boolean launchersOnly, BuildContext context, LauncherSink launcherSink, BuildOptions options) {
        this.includeLaunchers = includeLaunchers;
        this.launchersOnly = launchersOnly;
        this.context = context;
        this.launcherSink = launcherSink;
        this.options = options;
    }

    /**
     * Adds the files and launchers to the tree that metaDir, the ".install4j" directory,
     * belongs to; extensions go into metaDir. With files of an earlier build, these are added
     * instead of reading the project's files again.
     *
     * @return the files that were added, for reuse by a later build
     */
    public Result build(MediaComponent metaDir, DistributionFiles files, List<LauncherConfig> launchers, List<File> extensions, @Nullable Result earlierFiles) throws IOException, LauncherException, InterruptedException {
        MediaComponent root = metaDir.getRoot();
        Result result = new Result();
        if (!launchersOnly) {
            if (earlierFiles != null) {
                for (MediaComponent file : earlierFiles.files) {
                    add(root, result, file.getPath(), file.getFile(), file.getMode(), file.getOptions());
                }
            } else {
                addFiles(root, files, result);
            }
        }
        for (File extension : extensions) {
            metaDir.addFile(extension.getName(), extension);
        }
        if (includeLaunchers) {
            for (LauncherConfig launcher : launchers) {
                if (!launcher.isDisabled()) {
                    context.getBuilder().checkCancelled();
                    launcherSink.addLauncher(launcher, root);
                }
            }
        }
        if (options.isVerbose()) {
            for (MediaComponent file : result.files) {
                context.getProgressCallback().log("Adding " + file.getPath(), true);
            }
        }
        return result;
    }

    private void addFiles(MediaComponent root, DistributionFiles files, Result result) throws LauncherException, InterruptedException {
        Project project = context.getProject();
        for (DistributionFiles.Entry entry : files.getEntries()) {
            context.getBuilder().checkCancelled();
            File source = entry.getSource();
            String target = entry.getTarget(true);
            FileOptions fileOptions = new FileOptions(project, entry.getOverwriteMode(), UninstallMode.ALWAYS);
            if (source.isDirectory()) {
                addDirectory(root, result, join(target, source.getName()), source, entry.getMode(), fileOptions);
            } else if (source.isFile()) {
                add(root, result, join(target, source.getName()), source, entry.getMode(), fileOptions);
            } else {
                throw new LauncherException("The file " + source + " of the distribution tree does not exist.");
            }
        }
    }

    private void addDirectory(MediaComponent root, Result result, String path, File directory, int mode, FileOptions fileOptions) {
        root.getDirectory(path);
        File[] children = directory.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    addDirectory(root, result, path + "/" + child.getName(), child, mode, fileOptions);
                } else {
                    add(root, result, path + "/" + child.getName(), child, child.canExecute() ? mode | 0111 : mode, fileOptions);
                }
            }
        }
    }

    private static void add(MediaComponent root, Result result, String path, File file, int mode, @Nullable FileOptions fileOptions) {
        MediaComponent component = root.addFile(path, file, mode);
        component.setOptions(fileOptions);
        result.files.add(component);
    }

    private static String join(String directory, String name) {
        String dir = directory.replace('\\', '/');
        while (dir.endsWith("/")) {
            dir = dir.substring(0, dir.length() - 1);
        }
        return dir.isEmpty() ? name : dir + "/" + name;
    }

    /**
     * The files a build added to a tree.
     */
    public static class Result {
        private final List<MediaComponent> files = new ArrayList<>();

        public List<MediaComponent> getFiles() {
            return files;
        }
    }

    /**
     * Adds a launcher of the project to a tree: the generated executable and what belongs to it.
     */
    public interface LauncherSink {
        void addLauncher(LauncherConfig launcher, MediaComponent root) throws IOException, LauncherException, InterruptedException;
    }
}

package com.melmedor.build;

import com.install4j.build.common.ResourceTree;
import com.melmedor.config.ExecutableFile;
import com.melmedor.errors.BuildException;
import com.melmedor.launcher.JavaInvocation;
import com.melmedor.launcher.LauncherConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The options a native launcher reads at start, numbered and written one "number=value" per
 * line: 1 main class, 2 class path, 3 VM parameters, 4 arguments, 5 preferences ID, 6 the
 * executable's path and 7 whether that path is absolute. Platforms convert paths and values.
 */
public abstract class RuntimeOptions {
    protected final LauncherConfig melmedorConfig;
    private final ExecutableFile executableFile;
    private final String launcherPreferencesId;
    private final ResourceTree resourceTree;
    private final Map<Integer, String> options = new TreeMap<>();

    protected RuntimeOptions(LauncherConfig melmedorConfig, ExecutableFile executableFile, String launcherPreferencesId, ResourceTree resourceTree) {
        this.melmedorConfig = melmedorConfig;
        this.executableFile = executableFile;
        this.launcherPreferencesId = launcherPreferencesId;
        this.resourceTree = resourceTree;
    }

    public ExecutableFile getExecutableFile() {
        return executableFile;
    }

    /**
     * Collects the options and adds them as the file at path to the tree given at construction;
     * returns the written file.
     */
    public File write(String path, File tempDir) throws BuildException, IOException {
        options.clear();
        addDefaultOptions();
        List<String> lines = new ArrayList<>();
        for (Map.Entry<Integer, String> option : options.entrySet()) {
            lines.add(option.getKey() + "=" + convertValue(option.getValue()));
        }
        File file = File.createTempFile("options", ".txt", tempDir);
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        resourceTree.putFile(path, file);
        return file;
    }

    protected void addDefaultOptions() throws BuildException {
        JavaInvocation java = melmedorConfig.getJavaInvocation();
        String mainClass = java.getMainClass(true);
        if (mainClass == null || mainClass.trim().isEmpty()) {
            throw new BuildException("The launcher " + melmedorConfig.getExecutable().getName(true) + " has no main class.");
        }
        addOption(1, mainClass);
        addOption(2, convertPath(String.join(";", java.getClassPath(true))));
        addOption(3, java.getVmParameters(true));
        addOption(4, java.getArguments(true));
        addOption(5, launcherPreferencesId);
        String executablePath = executableFile.getPath();
        addOption(6, convertPath(executablePath));
        addOption(7, toOptionValue(isAbsolutePath(executablePath)));
    }

    protected void addOption(int id, String value) {
        options.put(id, value == null ? "" : value);
    }

    protected String toOptionValue(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * A path or path list in the platform's form.
     */
    protected String convertPath(String path) {
        return path;
    }

    protected boolean isAbsolutePath(String path) {
        return new File(path).isAbsolute();
    }

    /**
     * A value as it is written; values are single lines.
     */
    protected String convertValue(String value) {
        return value.replace("\r", "").replace("\n", " ");
    }
}

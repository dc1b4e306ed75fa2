package com.install4j.build.common;

import com.install4j.config.launcher.LauncherConfig;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.macos.MacLauncher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the VM options files of macOS launchers, one VM option per line, which users can edit
 * after installation and which the launcher reads each time it starts Java.
 */
public class VmOptionsWriter {
    private final BuildContext context;

    public VmOptionsWriter(BuildContext context) {
        this.context = context;
    }

    /**
     * Adds a VM options file with the project's VM parameters at path to tree. Returns false,
     * adding nothing, if there are none, unless always is true.
     */
    public boolean writeVmOptions(ResourceTree tree, String path, boolean always) throws IOException {
        return write(tree, path, "the application", context.getProject().getInstallerSettings().getVmParameters(true), always);
    }

    /**
     * Adds a VM options file with the launcher's VM parameters at path to tree. Returns false,
     * adding nothing, if it has none, unless always is true.
     */
    public boolean writeLauncherVmOptions(ResourceTree tree, LauncherConfig launcherConfig, String path, boolean always) throws IOException {
        return write(tree, path, launcherConfig.getName(true), launcherConfig.getMelmeDorConfig().getJavaInvocation().getVmParameters(true), always);
    }

    private boolean write(ResourceTree tree, String path, String owner, String parameters, boolean always) throws IOException {
        List<String> options = MacLauncher.splitParameters(parameters);
        if (options.isEmpty() && !always) {
            return false;
        }
        List<String> lines = new ArrayList<>();
        lines.add("# VM options of " + owner + ", one per line");
        lines.addAll(options);
        File file = File.createTempFile("vmoptions", ".txt", context.getTempDir());
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        tree.putFile(path, file);
        return true;
    }
}

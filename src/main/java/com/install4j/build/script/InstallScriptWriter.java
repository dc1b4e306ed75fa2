package com.install4j.build.script;

import com.install4j.config.launcher.LauncherConfig;
import com.install4j.config.launcher.LauncherVariant;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.unixinstall.UnixLauncherGenerator;

import java.io.File;
import java.io.IOException;

/**
 * Writes the start script of a macOS launcher that has no application bundle (console and
 * service launchers); macOS runs the same POSIX shell scripts as the other Unix platforms.
 */
public class InstallScriptWriter {
    private final LauncherConfig launcherConfig;
    private final BuildContext context;

    public InstallScriptWriter(LauncherConfig launcherConfig, BuildContext context) {
        this.launcherConfig = launcherConfig;
        this.context = context;
    }

    /**
     * Writes the script into a new file in directory and returns the file.
     */
    public File generate(File directory) throws IOException {
        return new UnixLauncherGenerator(new LauncherVariant(context.getProject(), launcherConfig), context).generate(directory);
    }
}

package com.install4j.jrebundle.build;

import com.install4j.config.Project;
import com.install4j.config.launcher.LauncherVariant;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.media.components.LauncherFiles;
import com.melmedor.launcher.JavaInvocation;
import com.melmedor.launcher.LauncherConfig;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for building launchers.
 */
public final class LauncherUtil {
    private LauncherUtil() {
    }

    /**
     * The launcher's path relative to the installation directory, with '/' separators. It is the
     * same for every Unix media file, so context may be null.
     */
    public static String getRelativeLauncherPath(LauncherVariant variant, @Nullable BuildContext context) {
        return variant.getExecutablePath(true);
    }

    /**
     * Passes the files the launcher needs at run time, with their paths relative to
     * ".install4j", to consumer; the icon only with includeIcon.
     */
    public static void collectResources(LauncherVariant variant, boolean includeIcon, LauncherFiles.FileConsumer consumer) throws IOException {
        LauncherFiles.forEachFile(variant.getLauncherConfig(), includeIcon, consumer);
    }

    /**
     * Puts the project's VM parameters in front of the launcher's own.
     */
    public static void applyProjectSettings(Project project, LauncherConfig launcherConfig) {
        String projectParameters = project.getInstallerSettings().getVmParameters(false);
        if (projectParameters != null && !projectParameters.trim().isEmpty()) {
            JavaInvocation invocation = launcherConfig.getJavaInvocation();
            String own = invocation.getVmParameters(false);
            invocation.setVmParameters(own.trim().isEmpty() ? projectParameters.trim() : projectParameters.trim() + " " + own);
        }
    }
}

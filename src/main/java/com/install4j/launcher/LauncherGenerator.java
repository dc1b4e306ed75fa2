package com.install4j.launcher;

import com.install4j.codesign.SignatureProvider;
import com.install4j.config.launcher.LauncherConfig;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.macos.MacBundleUtil;
import com.melmedor.errors.LauncherException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Generates the launchers of a macOS media file into its installation: an application bundle
 * for a GUI launcher, a start script for the others.
 */
public class LauncherGenerator {
    private final BuildContext context;
    private final List<LauncherConfig> launchers;

    public LauncherGenerator(BuildContext context, List<LauncherConfig> launchers) {
        this.context = context;
        this.launchers = new ArrayList<>(launchers);
    }

    public List<LauncherConfig> getLaunchers() {
        return Collections.unmodifiableList(launchers);
    }

    /**
     * Generates one launcher; a bundle is signed with signatureProvider, or ad hoc with
     * signAdhoc. Names of further files are added to launcherFiles, launcher paths that differ
     * on macOS to launcherNames.
     *
     * @return the bundle's executable; null for a script
     */
    @Nullable
    public File generate(LauncherConfig launcher, @Nullable SignatureProvider signatureProvider, boolean signAdhoc,
                         List<String> launcherFiles, Map<String, String> launcherNames) throws LauncherException {
        context.getProgressCallback().log("Generating launcher " + launcher.getName(true), true);
        return MacBundleUtil.createLauncherBundle(launcher, context, signatureProvider, signAdhoc, launcherFiles, launcherNames);
    }
}

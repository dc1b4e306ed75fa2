/*
 * Builds media in which the whole application is a single macOS `.app` bundle. `prepareLauncher`
 * must handle the GUI launcher before `addLauncherFiles` or `addApplicationFiles` run. It creates
 * the `MacLauncher` and the `fileSet` holding the bundle tree, and later calls fill that tree or
 * copy it into the payload. Without a GUI launcher those calls throw `LauncherException`. Each
 * further GUI launcher replaces `guiLauncher` and `fileSet`, so the last one prepared is used.
 * Non-GUI launchers get separate launcher bundles whose launcher files are registered for
 * executable marking.
 */
package com.install4j.macos;

import com.welneria.internal.util.ProgressRange;
import com.melmedor.launcher.ExecutableType;
import com.melmedor.errors.LauncherException;
import com.install4j.archive.ArchiveWriter;
import com.install4j.archive.dir.DirectoryWriter;
import com.install4j.config.LaunchMode;
import com.install4j.codesign.SignatureProvider;
import com.install4j.config.beans.ApplicationConfig;
import com.install4j.config.jre.CustomJreConfig;
import com.install4j.config.launcher.LauncherConfig;
import com.install4j.config.media.macos.MacBundleMedia;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.install4j.jdkdownload.launcher.ArchiveHelper;
import com.install4j.jdkdownload.launcher.FileSet;
import com.install4j.jdkdownload.launcher.LauncherRuntimeFiles;
import com.install4j.jdkdownload.launcher.Messages;
import com.install4j.launcher.Platform;
import com.install4j.jdkdownload.layout.MacSingleBundleFiles;
import com.install4j.jdkdownload.layout.MediaLayout;
import com.install4j.signing.mac.MacKeystore;
import com.install4j.signing.macos.BundleSigningHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MacSingleBundleMedia extends MacDmgMediaBase implements MacSingleBundle {
    /**
     * Set by `prepareLauncher` for a GUI launcher; every later step that needs the bundle goes
     * through `requireGuiLauncher`.
     */
    private MacLauncher guiLauncher;
    /**
     * Bundle tree for the GUI launcher; copied into the payload by `addLauncherFiles`.
     */
    private FileSet fileSet;

    public MacSingleBundleMedia(MacBundleMedia config, MediaFileBuilder builder) {
        super(config, builder);
        // Add-on mode only prints a warning; the media is still constructed.
        if (builder.getSettings().getInstallerSettings().getLaunchMode() == LaunchMode.ADD_ON) {
            getProgress().print(Messages.highlight("[WARNING] macOS single bundle media files cannot be used for add-on installers."), false);
            getProgress().print(Messages.highlight("Please use a macOS folder installer for creating add-on installers for both single bundle and folder targets."), false);
        }
    }

    @Override
    protected MediaLayout createLayout() throws LauncherException {
        return new MacSingleBundleFiles(this);
    }

    @Override
    protected void addLauncherFiles(DirectoryWriter payloadWriter, Set<Integer> jres, ArchiveWriter.Processor processor) throws IOException, InterruptedException, LauncherException {
        // Fails early if no GUI launcher was prepared.
        requireGuiLauncher();

        // The bundle is signed and copied only when `jres` is exactly {0}; for {1} or {0, 1} only
        // the superclass step runs.
        if (jres.size() == 1 && jres.contains(0)) {
            // Signing needs native build support and a certificate, which is cast to
            // `MacKeystore`.
            if (MacBundleUtil.isNativeBuildAvailable(getBuilder())) {
                MacKeystore signingCertificate = (MacKeystore) getBuilder().getCodeSigningCertificate(Platform.MACOS, getProgress());
                if (signingCertificate != null) {
                    guiLauncher.getMedia().getProgress().print("Signing launcher", false);
                    BundleSigningHelper signingHelper = MacBundleUtil.createSigningHelper(guiLauncher);
                    getGuiLauncher().sign(signingCertificate, signingHelper);
                }
            }

            // The bundle tree is copied to the payload root with `\` as separator and no
            // permission provider.
            ArchiveHelper.copyFileSet(payloadWriter, fileSet, "", true, null, getBuilder(), '\\', getTempDir());
        }

        // Runs for every `jres` value, after any bundle copy.
        super.addLauncherFiles(payloadWriter, jres, processor);
    }

    private MacLauncher getGuiLauncher() throws LauncherException {
        requireGuiLauncher();
        return guiLauncher;
    }

    private void requireGuiLauncher() throws LauncherException {
        if (guiLauncher == null) {
            throw new LauncherException("no GUI launcher selected");
        }
    }

    @Override
    protected void prepareLauncher(LauncherConfig launcher, ProgressRange progressRange, List<String> launcherFiles, Map<String, String> launcherNames) throws LauncherException, InterruptedException, IOException {
        // Fetched up front because both branches need it; for GUI launchers only its presence is
        // passed to `createBundle`.
        SignatureProvider signingCertificate = getBuilder().getCodeSigningCertificate(Platform.MACOS, getProgress());

        if (launcher.getMelmeDorConfig().getExecutable().getType() == ExecutableType.GUI) {
            // A fresh file set is created per GUI launcher, discarding any earlier one.
            fileSet = FileSet.create();
            String jvmOptions = "";
            if (getMediaConfig().getJreConfig() instanceof CustomJreConfig) {
                jvmOptions = ((CustomJreConfig)getMediaConfig().getJreConfig()).getVmOptions();
            }

            // `getName` drops parent directories, so `out/MyApp` becomes `MyApp`, which is used
            // for both of the first two `MacLauncher` arguments.
            String appName = new File(getMediaConfig().getBundleName(true)).getName();
            guiLauncher = new MacLauncher(appName, appName, MacLauncher.Mode.SINGLE, jvmOptions, launcher, this, LauncherKind.LAUNCHER);
            guiLauncher.createBundle(fileSet, getRootFileSet(), signingCertificate != null);

            registerFile(guiLauncher.getLauncherFile());
            // Runtime files for the launcher go into the bundle's `.install4j` directory.
            LauncherRuntimeFiles.collect(launcher, true, fileSet.getDirectory(guiLauncher.getBundleDirName()).getDirectory(".install4j")::add);
        } else {
            // The separate bundle's launcher file is registered so the file filter marks it
            // executable.
            registerFile(MacBundleUtil.createLauncherBundle(launcher, this, signingCertificate, false, launcherFiles, launcherNames));
        }
    }

    @Override
    protected List<String> getJreSearchPaths() {
        // Relative search path into the bundle's `PlugIns/jre.bundle`; the second entry also tries
        // its `jre` subdirectory.
        String jreDir = "../../PlugIns/jre.bundle/Contents/Home";
        return Arrays.asList(jreDir, jreDir + "/jre");
    }

    @Override
    protected boolean addApplicationFiles(ApplicationConfig configuration) throws IOException, LauncherException {
        // Application files are added directly into the GUI bundle directory, and the method
        // always returns false.
        MacBundleUtil.addApplicationFiles(configuration, fileSet.getDirectory(getGuiLauncher().getBundleDirName()), this);
        return false;
    }

    @Override
    public LauncherConfig createConfig() throws IOException {
        LauncherConfig config = super.createConfig();
        // The uninstaller becomes a console executable in `.install4j`.
        configureUninstaller(config);
        return config;
    }

    @Override
    public MacBundleMedia getMediaConfig() {
        return (MacBundleMedia) super.getMediaConfig();
    }

    @Override
    public String getBundlePath() {
        // Returned as configured, so unlike the `appName` used in `prepareLauncher` it may keep
        // parent directories.
        return getMediaConfig().getBundleName(true);
    }

    @Override
    public boolean isMediaSupported() throws LauncherException {
        // Supported only with native build support and a macOS signing certificate.
        return MacBundleUtil.isNativeBuildAvailable(getBuilder()) && getBuilder().getCodeSigningCertificate(Platform.MACOS, getProgress()) != null;
    }
}

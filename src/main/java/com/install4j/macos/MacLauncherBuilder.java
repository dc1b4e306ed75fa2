/*
 * Builds a macOS media file that holds a single app bundle made from the GUI launcher. For a GUI
 * launcher, addLauncher creates a fresh resource tree and a SINGLE-mode MacLauncher named after
 * the configured bundle name, and places the uninstaller files inside the bundle. Other launcher
 * types are delegated to MacBundleSupport.buildLauncher. writeMedia signs the launcher when
 * notarization is on and a certificate exists, writes the bundle tree into the archive, and then
 * lets the superclass write its entries. writeMedia, addCustomApplication and getLauncher throw
 * "no GUI launcher selected" if addLauncher never received a GUI launcher.
 */
package com.install4j.macos;

import com.welneria.internal.util.ProgressRange;
import com.melmedor.errors.BuildException;
import com.melmedor.launcher.ExecutableType;
import com.install4j.config.LaunchMode;
import com.install4j.jrebundle.JarConfig;
import com.install4j.build.common.ArchiveWriter;
import com.install4j.build.common.LogMessage;
import com.install4j.build.common.PathResolver;
import com.install4j.build.common.ResourceTree;
import com.install4j.build.media.Builder;
import com.install4j.build.media.BundleBuilder;
import com.install4j.config.beans.BeanConfig;
import com.install4j.config.executable.ExecutableBean;
import com.install4j.config.launcher.LauncherConfig;
import com.install4j.config.media.macos.MacBundleArchiveMedia;
import com.install4j.codesign.CertificateSource;
import com.install4j.codesign.SignatureProvider;
import com.install4j.signing.macos.BundleSigningHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MacLauncherBuilder extends MacBuilder implements MacContext {

    /**
     * Both fields are set by addLauncher for a GUI launcher, and each later GUI launcher replaces
     * them.
     */
    private MacLauncher launcher;
    private ResourceTree resourceTree;

    public MacLauncherBuilder(MacBundleArchiveMedia installerConfig, JarConfig jarConfig) {
        super(installerConfig, jarConfig);
        // Add-on mode only logs warnings; the build still goes on.
        if (jarConfig.getProjectConfig().getInstallerSettings().getLaunchMode() == LaunchMode.ADD_ON) {
            getBuildLogger().log(LogMessage.warning("[WARNING] macOS single bundle media files cannot be used for add-on installers."), false);
            getBuildLogger().log(LogMessage.warning("Please use a macOS folder installer for creating add-on installers for both single bundle and folder targets."), false);
        }
    }

    @Override
    protected Builder newBuilder() throws BuildException {
        return new BundleBuilder(this);
    }

    @Override
    protected void writeMedia(com.install4j.archive.ArchiveWriter archive, Set<Integer> deletedEntries, com.install4j.archive.ArchiveWriter.Processor entryCallback) throws IOException, InterruptedException, BuildException {
        requireLauncher();
        // The launcher tree is signed and written only when deletedEntries is exactly the set {0};
        // in every other case only the superclass writes.
        if (deletedEntries.size() == 1 && deletedEntries.contains(0)) {
            if (MacBundleSupport.isNotarizationEnabled(getJarConfig())) {
                CertificateSource certificate = (CertificateSource) MacBundleSupport.getSignatureProvider(this);
                if (certificate != null) {
                    launcher.getBuildContext().getBuildLogger().log("Signing launcher", false);
                    BundleSigningHelper bundleSigner = MacBundleSupport.createLauncherSigner(launcher);
                    getLauncher().sign(certificate, bundleSigner);
                }
            }
            // The bundle tree is written at the archive root, using a backslash as the separator
            // argument.
            ArchiveWriter.writeTree(archive, resourceTree, "", true, null, getJarConfig(), '\\', getTempDir());
        }
        super.writeMedia(archive, deletedEntries, entryCallback);
    }

    private MacLauncher getLauncher() throws BuildException {
        requireLauncher();
        return launcher;
    }

    private void requireLauncher() throws BuildException {
        if (launcher == null) {
            throw new BuildException("no GUI launcher selected");
        }
    }


    @Override
    protected void addLauncher(LauncherConfig config, ProgressRange monitor, List<String> launcherFileList, Map<String, String> launcherNameMap) throws BuildException, InterruptedException, IOException {
        SignatureProvider provider = MacBundleSupport.getSignatureProvider(this);
        if (config.getMelmeDorConfig().getExecutable().getType() == ExecutableType.GUI) {
            // A new root per GUI launcher means only the last GUI launcher processed ends up in
            // the media.
            resourceTree = ResourceTree.createRoot();

            String extraOptions = "";
            if (getMediaSettings().getExecutableBean() instanceof ExecutableBean) {
                extraOptions = ((ExecutableBean) getMediaSettings().getExecutableBean()).getExtraOptions();
            }
            // Only the last path component of the bundle name is used, so "apps/Demo.app" gives
            // "Demo.app" for both the executable name and the visible name.
            String executableName = new File(getMediaSettings().getBundleName(true)).getName();
            launcher = new MacLauncher(executableName, executableName, MacLauncher.Mode.SINGLE, extraOptions, config, this, LauncherKind.LAUNCHER);
            // Builds for signing only when a certificate is present; this builder has no ad-hoc
            // path.
            launcher.build(resourceTree, getOutputTree(), provider != null);
            setLauncherFile(launcher.getLauncherFile());

            PathResolver.addUninstallerFiles(config, true, resourceTree.getDirectory(launcher.getBundleName()).getDirectory(".install4j")::putFile);
        } else {
            // Non-GUI launchers are built with ad-hoc signing off.
            setLauncherFile(MacBundleSupport.buildLauncher(config, this, provider, false, launcherFileList, launcherNameMap));
        }
    }

    @Override
    protected List<String> getJrePaths() {
        // Two candidates are searched relative to the launcher: the runtime home inside the
        // bundled jre.bundle, and its nested jre directory, which matches the two layouts handled
        // by createJreEntryFilter.
        String baseDir = "../../PlugIns/jre.bundle/Contents/Home";
        return Arrays.asList(baseDir, baseDir + "/jre");
    }

    @Override
    protected boolean addCustomApplication(BeanConfig uninstallerConfig) throws IOException, BuildException {
        // The uninstaller icon is written inside the launcher's bundle directory, so this needs
        // the GUI launcher to exist.
        MacBundleSupport.writeAppIcon(uninstallerConfig, resourceTree.getDirectory(getLauncher().getBundleName()), this);
        return false;
    }

    @Override
    public LauncherConfig createLauncherConfig() throws IOException {
        LauncherConfig launcherConfig = super.createLauncherConfig();
        configureLauncher(launcherConfig);
        return launcherConfig;
    }

    @Override
    public String getLauncherPath() {
        return getMediaSettings().getBundleName(true);
    }

    @Override
    public boolean isSigningEnabled() throws BuildException {
        // True only when prepareNotarization is enabled and a macOS signing certificate is
        // configured.
        return MacBundleSupport.isNotarizationEnabled(getJarConfig()) && MacBundleSupport.getSignatureProvider(this) != null;
    }
}

package com.install4j.macos;

import com.install4j.archive.ArchiveWriter;
import com.install4j.archive.FileEntry;
import com.install4j.archive.dir.DirectoryWriter;
import com.install4j.archive.image.compression.CompressionMethod;
import com.install4j.archive.image.dmg.DmgArchiveWriter;
import com.install4j.archive.tar.TarArchiveWriter;
import com.install4j.config.beans.ApplicationConfig;
import com.install4j.config.beans.BeanConfig;
import com.install4j.config.launcher.LauncherConfig;
import com.install4j.config.media.mac.MacArchiveFormat;
import com.install4j.config.media.macos.MacBundleArchiveMedia;
import com.install4j.build.media.Builder;
import com.install4j.jdkdownload.launcher.ArchiveHelper;
import com.install4j.jdkdownload.launcher.FileSet;
import com.install4j.jdkdownload.layout.MediaLayout;
import com.install4j.launcher.Platform;
import com.install4j.jrebundle.JarConfig;
import com.melmedor.errors.BuildException;
import com.melmedor.errors.LauncherException;
import com.welneria.internal.util.ProgressRange;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.Nullable;

/**
 * Base of macOS archives that hold the application as one bundle, with the build steps under the
 * names of the launcher builders: newBuilder gives the layout, addLauncher generates a launcher,
 * writeMedia writes the installation into the payload. The bundle of the payload, with the JRE in
 * Contents/PlugIns, is written into a DMG or a gzipped tar as the archive format says.
 */
public abstract class MacBuilder extends MacDmgMediaBase {

    protected MacBuilder(MacBundleArchiveMedia installerConfig, JarConfig jarConfig) {
        super(installerConfig, jarConfig.getBuilder());
    }

    /**
     * The layout of the installation.
     */
    protected abstract Builder newBuilder() throws BuildException;

    /**
     * Generates the launcher; its executable is passed to setLauncherFile.
     */
    protected abstract void addLauncher(LauncherConfig config, ProgressRange monitor, List<String> launcherFileList, Map<String, String> launcherNameMap)
            throws BuildException, InterruptedException, IOException;

    /**
     * The path of the bundle without ".app", relative to the installation directory.
     */
    public abstract String getLauncherPath();

    /**
     * Where the launchers look for the bundled JRE, relative to Contents/MacOS.
     */
    protected abstract List<String> getJrePaths();

    /**
     * Adds the files of an application of the installer, such as the uninstaller.
     */
    protected abstract boolean addCustomApplication(BeanConfig applicationConfig) throws IOException, BuildException;

    public MacBundleArchiveMedia getMediaSettings() {
        return (MacBundleArchiveMedia) getMediaConfig();
    }

    /**
     * The same as getLauncherPath, as a single bundle media file.
     */
    public String getBundlePath() {
        return getLauncherPath();
    }

    /**
     * Notes a generated executable that is signed with its bundle.
     */
    protected void setLauncherFile(@Nullable File launcherFile) {
        registerFile(launcherFile);
    }

    /**
     * Writes the installation into the payload archive through entryCallback.
     */
    protected void writeMedia(ArchiveWriter archive, Set<Integer> deletedEntries, ArchiveWriter.Processor entryCallback) throws IOException, InterruptedException, BuildException {
        try {
            super.addLauncherFiles((DirectoryWriter) archive, deletedEntries, entryCallback);
        } catch (LauncherException e) {
            throw new BuildException(e);
        }
    }

    /**
     * The launcher config of the uninstaller.
     */
    public LauncherConfig createLauncherConfig() throws IOException {
        return super.createConfig();
    }

    /**
     * Turns the launcher into the uninstaller's console launcher in ".install4j".
     */
    protected void configureLauncher(LauncherConfig launcherConfig) {
        configureUninstaller(launcherConfig);
    }

    /**
     * Whether the bundle is signed: the build prepares notarization and has a macOS key store.
     */
    public boolean isSigningEnabled() throws BuildException {
        return MacBundleSupport.isNotarizationEnabled(getJarConfig()) && MacBundleSupport.getSignatureProvider(this) != null;
    }

    @Override
    protected File buildDmg(ProgressRange progressRange, FileSet archiveFileSet, Set<String> fileNames) throws InterruptedException, IOException, LauncherException {
        MacBundleArchiveMedia config = getMediaSettings();
        File mediaFile = new File(getTempDir(), getFileName());
        OutputStream out = new BufferedOutputStream(new FileOutputStream(mediaFile));
        ArchiveWriter writer = config.getArchiveFormat() == MacArchiveFormat.TGZ
                ? new TarArchiveWriter(new GZIPOutputStream(out), progressRange, getBuilder(), getProgress(), getJarConfig().getBoolean("posixTar", false))
                : new DmgArchiveWriter(out, config.getVolumeName(true), MacBundleUtil.parseVolumeId(getBuilder().getExtensionValue("dmgVolumeId", ""), getProgress()),
                getBuilder().getExtensionBoolean("applePartitionMap", false), getProject().getInstallerSettings().getCompressionLevel() == 0 ? CompressionMethod.NONE : CompressionMethod.ZLIB,
                progressRange, getBuilder(), getProgress(), MacBundleUtil.createDmgSigner(getBuilder().getCodeSigningCertificate(Platform.MACOS, getProgress()), getMediaFileName(), this));
        writer.setTimestamp(getBuilder().getStartTime());
        String bundle = getLauncherPath() + ".app";
        File jre = new File(getTempDir(), "jre.bundle");
        if (jre.isDirectory()) {
            archiveFileSet.getDirectory(bundle + "/Contents/PlugIns/jre.bundle").addDirectory(jre);
        }
        writer.addEntry(new FileEntry(bundle, 0755, getTempDir()));
        ArchiveHelper.writeFileSet(writer, archiveFileSet.getDirectory(bundle), bundle, true, null, getBuilder(), '/', getTempDir());
        MacBundleUtil.addAdditionalFiles(config, getProgress(), writer, config.getArchiveFormat());
        writer.finish();
        return mediaFile;
    }

    @Override
    protected String getFileName() {
        return getMediaFileName() + "." + getMediaSettings().getArchiveFormat().getExtension();
    }

    @Override
    public boolean shouldIncludeJre() {
        return MacBundleUtil.isNativeBuildAvailable(getBuilder()) && getMediaSettings().isJreIncluded(getBuilder());
    }

    @Override
    protected MediaLayout createLayout() throws LauncherException {
        try {
            return newBuilder();
        } catch (BuildException e) {
            throw new LauncherException(e.getMessage(), e);
        }
    }

    @Override
    protected void prepareLauncher(LauncherConfig launcher, ProgressRange progressRange, List<String> launcherFileList, Map<String, String> launcherNameMap)
            throws LauncherException, InterruptedException, IOException {
        try {
            addLauncher(launcher, progressRange, launcherFileList, launcherNameMap);
        } catch (BuildException e) {
            throw new LauncherException(e.getMessage(), e);
        }
    }

    @Override
    protected void addLauncherFiles(DirectoryWriter payloadWriter, Set<Integer> jres, @Nullable ArchiveWriter.Processor processor)
            throws IOException, InterruptedException, LauncherException {
        try {
            writeMedia(payloadWriter, jres, processor);
        } catch (BuildException e) {
            throw new LauncherException(e.getMessage(), e);
        }
    }

    @Override
    protected List<String> getJreSearchPaths() {
        return getJrePaths();
    }

    @Override
    protected boolean addApplicationFiles(ApplicationConfig configuration) throws IOException, LauncherException {
        try {
            return addCustomApplication(configuration);
        } catch (BuildException e) {
            throw new LauncherException(e.getMessage(), e);
        }
    }

    @Override
    public LauncherConfig createConfig() throws IOException {
        return createLauncherConfig();
    }

    @Override
    public boolean isMediaSupported() throws LauncherException {
        try {
            return isSigningEnabled();
        } catch (BuildException e) {
            throw new LauncherException(e.getMessage(), e);
        }
    }
}

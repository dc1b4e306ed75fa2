/*
 * Builds macOS installer media: an installer `.app` bundle packed into a DMG image, an ISO image
 * or a gzipped tar. `buildDmg` first creates a launcher config that runs the installer main class
 * and builds the installer bundle into two file sets. It then adds the runtime and extra jars,
 * marks executables and applies the signing processor, signs the bundle when a certificate or
 * ad-hoc signing is available, and streams everything through optional SHA-256 and MD5 digests
 * into the chosen image writer. `createInstallerConfig` chooses the installer icon from a default,
 * an ICNS file or generated images. JRE handling is delegated to `bundle` with an empty path
 * prefix. `installerName` stays null until `buildDmg` finishes.
 */
package com.install4j.macos;

import com.welneria.internal.io.StreamCopier;
import com.welneria.internal.util.ProgressRange;
import com.melmedor.ProgressCallback;
import com.melmedor.config.LauncherSettings;
import com.melmedor.launcher.JavaInvocation;
import com.melmedor.launcher.ExecutableSettings;
import com.melmedor.launcher.ExecutableType;
import com.melmedor.build.FileResolver;
import com.melmedor.errors.LauncherException;
import com.install4j.BundledJre;
import com.install4j.Install4JApplication;
import com.install4j.archive.ArchiveVisitor;
import com.install4j.archive.ArchiveWriter;
import com.install4j.archive.FileEntry;
import com.install4j.archive.image.compression.CompressionMethod;
import com.install4j.archive.image.dmg.DmgArchiveWriter;
import com.install4j.archive.image.iso.IsoArchiveWriter;
import com.install4j.archive.tar.TarArchiveWriter;
import com.install4j.archive.CompilationResult;
import com.install4j.config.InstallerSettings;
import com.install4j.config.beans.ApplicationConfig;
import com.install4j.config.beans.ApplicationKind;
import com.install4j.config.jre.CustomJreConfig;
import com.install4j.config.jre.JreConfig;
import com.install4j.config.jre.JreVersionMode;
import com.install4j.config.launcher.LauncherConfig;
import com.install4j.config.media.Architecture;
import com.install4j.config.media.MediaFile;
import com.install4j.config.media.mac.MacArchiveFormat;
import com.install4j.config.media.macos.MacFolderMedia;
import com.install4j.jdk.spi.CommonPlatforms;
import com.install4j.jdkdownload.InstallerMediaBuilder;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.install4j.jdkdownload.launcher.ArchiveHelper;
import com.install4j.jdkdownload.launcher.FileSet;
import com.install4j.jdkdownload.launcher.IconImageLoader;
import com.install4j.launcher.LauncherGenerator;
import com.install4j.jdkdownload.launcher.Messages;
import com.install4j.jdkdownload.launcher.PermissionProvider;
import com.install4j.launcher.Platform;
import com.install4j.jdkdownload.macos.icons.IcnsWriter;
import com.install4j.runtime.beans.applications.InstallerApplication;
import com.install4j.codesign.SignatureProvider;
import com.install4j.signing.macos.BundleSigningHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MacDmgMediaBase extends InstallerMediaBuilder implements MacMedia {
    /**
     * Default installer icon, looked up under the installation's `macos` directory.
     */
    private static final String ICON_FILE_NAME = "install.icns";
    /**
     * Written into the temp directory when the icon is generated from custom images.
     */
    private static final String CUSTOM_ICON_FILE_NAME = "custom_installer.icns";
    /**
     * Limits `writeInstallMarker` to one write per instance.
     */
    private boolean installFileWritten = false;
    /**
     * Canonical files the matcher in `createFileFilter` marks executable.
     */
    private final Set<File> registeredFiles = new HashSet<>();
    private String installerName;
    /**
     * Overwritten by each `buildMedia` call.
     */
    private boolean jreIncluded = true;
    /**
     * An empty prefix places the JRE bundle at the archive root; `writeContents` passes an empty
     * root path too.
     */
    protected final JreBundleSigner bundle = new JreBundleSigner(this, "");

    protected MacDmgMediaBase(MediaFile config, MediaFileBuilder builder) {
        super(config, builder);
    }

    protected void registerFile(@Nullable File file) {
        if (file != null) {
            // Canonical form keeps lookups consistent regardless of how the path was spelled.
            registeredFiles.add(StreamCopier.getCanonicalFile(file));
        }
    }

    @Override
    protected void writeInstallMarker(LauncherConfig mainLauncher) throws IOException {
        // Only a GUI main launcher writes the marker, and only on the first call.
        if (mainLauncher.getMelmeDorConfig().getExecutable().getType() == ExecutableType.GUI && !installFileWritten) {
            installFileWritten = true;
            MacLauncher.writeInstallInfo(getRootFileSet().getDirectory(".install4j"), getBuilder().getSettings().getGeneralSettings().getApplicationId(true), getTempDir());
        }
    }

    @Override
    public CompilationResult.Entry buildMedia(File tmpDir, Set<String> fileNames, ProgressRange progressRange)
            throws LauncherException, InterruptedException, IOException {
        // Recomputed before the superclass build, which reads `shouldIncludeJre`.
        jreIncluded = MacBundleUtil.isNativeBuildAvailable(getBuilder());
        return super.buildMedia(tmpDir, fileNames, progressRange);
    }

    @Override
    protected File buildDmg(ProgressRange progressRange, FileSet archiveFileSet, Set<String> fileNames)
            throws InterruptedException, IOException, LauncherException {
        MacFolderMedia config = (MacFolderMedia) getMediaConfig();
        // Files here are written at the image root, while `archiveFileSet` is written inside the
        // bundle directory.
        FileSet installerMediaFiles = FileSet.create();
        LauncherConfig installerLauncher = createInstallerConfig();
        LauncherSettings launcherSettings = new LauncherSettings();
        JreConfig installerConfig = config.getJreConfig();
        BundledJre bundledJre = getBundledJre();
        // JRE version settings apply only when a JRE is bundled. In dynamic mode the configured
        // version (trimmed) is set first, and `applyJreVersion` is then called with the bundled
        // JRE's version.
        if (bundledJre != null) {
            if (installerConfig.getVersionMode() == JreVersionMode.DYNAMIC) {
                launcherSettings.setJreVersion(installerConfig.getVersion(true).trim());
            }
            applyJreVersion(bundledJre.getVersion(), launcherSettings);
        }
        String jvmOptions = "";
        // VM options come only from a custom JRE config; otherwise they stay empty.
        if (installerConfig instanceof CustomJreConfig) {
            jvmOptions = ((CustomJreConfig)installerConfig).getVmOptions();
        }

        String bundleId = toBundleIdentifier(config.getBundleIdentifier(true));
        String appName = config.getApplicationName(true, false);
        MacLauncher installerBundle = new MacLauncher(bundleId, appName, MacLauncher.Mode.INSTALLER, jvmOptions, installerLauncher, this, LauncherKind.INSTALLER);
        installerBundle.setJreVersion(launcherSettings.getJreVersion());
        SignatureProvider signingCertificate = getBuilder().getCodeSigningCertificate(Platform.MACOS, getProgress());

        installerBundle.setSuppressProgressDialog(getInstallerApplication().isSuppressProgressDialog());
        // Fills both file sets; the runtime jar is added afterwards, so it lands in the bundle
        // contents as `i4jruntime.jar`.
        installerBundle.createBundle(installerMediaFiles, archiveFileSet, true);
        archiveFileSet.add("i4jruntime.jar", getRuntimeJar());

        for (File addonFile : getExtraJars().getFiles()) {
            // Extra jars keep only their bare file name, so files from different directories are
            // flattened into one level.
            archiveFileSet.add(addonFile.getName(), addonFile);
        }

        // Every file set is reported with mode 0777 (rwx for everyone); the same provider is used
        // when writing the image.
        PermissionProvider permissions = new PermissionProvider() {
            @Override
            public int getMode(FileSet fileSet) {
                return 0777;
            }
        };

        // Entries named "install4j" or like a support file are marked executable, as is
        // the installer's launcher file.
        Set<String> executableNames = new HashSet<>();
        executableNames.add("install4j");
        // Support files are matched by name alone, since these names are compared with entry file
        // names.
        executableNames.addAll(MacBundleUtil.getSupportFiles().stream().map(File::getName).collect(Collectors.toList()));

        // Canonicalised so the matcher compares the same form that `registerFile` stores.
        Predicate<FileEntry> launcherFileMatcher = MacBundleUtil.createExecutableMatcher(getBuilder(),
                Collections.singleton(StreamCopier.getCanonicalFile(installerBundle.getLauncherFile())));

        ArchiveWriter.Processor signingProcessor = MacBundleUtil.createProcessor(this,
                MacBundleUtil.createSearchedJarsFilter(getBuilder()), f -> launcherFileMatcher.test(f) || executableNames.contains(f.getFileName()));
        // `createProcessor` can yield null, and then `archiveFileSet` is written without
        // processing.
        if (signingProcessor != null) {
            ArchiveHelper.applyProcessor(signingProcessor, permissions, archiveFileSet);
        }

        // Signing runs with a real certificate or with ad-hoc signing; the progress message adds "
        // (adhoc)" only when there is no certificate.
        if (signingCertificate != null || MacBundleUtil.isAdhocSigning(getBuilder())) {
            getProgress().print("Signing installer" + (signingCertificate == null ? " (adhoc)" : ""), false);
            BundleSigningHelper helper = MacBundleUtil.createSigningHelper(installerBundle);
            // Everything in `archiveFileSet` is registered for signing under the bundle's
            // `Resources/app` path.
            helper.addTree(archiveFileSet, "Resources/app", BundleSigningHelper.SignMode.BOTH);
            installerBundle.sign(signingCertificate, helper);
        }

        String mediaType = MacBundleUtil.getMediaType(getBuilder());
        // Only `tgz` gets the `.tgz` suffix; `iso` and every other media type produce a file
        // ending in `.dmg`.
        boolean useTgz = mediaType.equals("tgz");
        File mediaFile = new File(getTempDir(), getMediaFileName() + (useTgz ? ".tgz" : ".dmg"));
        // Digest streams are switched on only when the build enables that checksum.
        DigestOutputStream dmgStream = new DigestOutputStream(new BufferedOutputStream(new FileOutputStream(mediaFile)), sha256Digest);
        dmgStream.on(getBuilder().isSha256SumsEnabled());
        final DigestOutputStream finalDmgOut;
        // The MD5 stream wraps the SHA-256 stream, so both digests see the same bytes.
        if (getBuilder().isMd5SumsEnabled()) finalDmgOut = new DigestOutputStream(dmgStream, md5Digest);
        else finalDmgOut = dmgStream;
        InstallerSettings settings = getProjectSettings().getGeneralSettings();

        ArchiveWriter imageWriter;
        if (mediaType.equals("iso")) {
            imageWriter = new IsoArchiveWriter(finalDmgOut, settings.getShortName(true), progressRange, getBuilder(), getProgress());
        } else if (useTgz) {
            // Gzip sits inside the digest streams, so the checksums cover the compressed bytes;
            // the final `false` turns off POSIX mode for the tar.
            imageWriter = new TarArchiveWriter(new GZIPOutputStream(finalDmgOut), progressRange, getBuilder(), getProgress(), false);
        } else {
            boolean uncompressable = getBuilder().getOptions().isCompressionDisabled();
            // Compression disabled for the whole build overrides the media setting; the warning
            // appears only when the media config asked for compression.
            if (uncompressable && config.isCompressed()) {
                getProgress().print(Messages.highlight("[WARNING] DMG compression has been disabled"), false);
            }

            imageWriter = new DmgArchiveWriter(finalDmgOut, config.getVolumeName(true), MacBundleUtil.parseVolumeId(getBuilder().getExtensionValue("dmgVolumeId", ""), getProgress()),
                    getBuilder().getExtensionBoolean("applePartitionMap", false), uncompressable || !config.isCompressed() ? CompressionMethod.NONE : CompressionMethod.ZLIB, progressRange,
                    getBuilder(), getProgress(), MacBundleUtil.createDmgSigner(signingCertificate, getMediaFileName(), this));
        }
        // All entries get the build start time as their timestamp.
        imageWriter.setTimestamp(getBuilder().getStartTime());
        // Root-level files are written first, then an explicit bundle directory entry with mode
        // 0777, then the bundle contents under that directory.
        ArchiveHelper.writeFileSet(imageWriter, installerMediaFiles, "", true, permissions, getBuilder(), '/', getTempDir());
        imageWriter.addEntry(new FileEntry(installerBundle.getBundleDirName(), 0777, getTempDir()));
        ArchiveHelper.writeFileSet(imageWriter, archiveFileSet, installerBundle.getBundleDirName(), true, permissions, getBuilder(), '/', getTempDir());

        // The format passed on follows `useTgz`, so the ISO case is passed as DMG.
        MacBundleUtil.addAdditionalFiles(config, getProgress(), imageWriter, useTgz ? MacArchiveFormat.TGZ : MacArchiveFormat.DMG);

        // The image must be finished before the file is returned; `installerName` is set only
        // after that succeeds.
        imageWriter.finish();
        installerName = installerBundle.getBundleName();
        return mediaFile;
    }

    private LauncherConfig createInstallerConfig() throws IOException {
        LauncherConfig config = new LauncherConfig(this.getProjectSettings());
        com.melmedor.launcher.LauncherConfig appConfig = config.getMelmeDorConfig();
        ExecutableSettings installerSettings = appConfig.getExecutable();

        JavaInvocation jar = appConfig.getJavaInvocation();
        // The installer bundle runs this runtime class with the media class path and the installer
        // application's arguments.
        jar.setMainClass("com.install4j.runtime.installer.Installer");
        jar.getClassPath().addAll(getClassPath());
        jar.setArguments(getInstallerApplication().getArguments());
        jar.setVmParameters(getProjectSettings().getGeneralSettings().getVmParameters(true));

        File runtimeRootDir = Install4JApplication.getInstance().getInstallationDirectory();
        File installerIconFile = new File(new File(runtimeRootDir, "macos"), ICON_FILE_NAME);
        ApplicationConfig configuration = getBuilder().getSettings().getInstallerSettings().getApplication(ApplicationKind.INSTALL);

        InstallerApplication installerApplication = (InstallerApplication) configuration.getOrInstantiateBean();
        // A custom ICNS path wins. Otherwise the icon images are converted to ICNS, with a warning
        // if the tallest icon is under 128 pixels, for example a 64-pixel set. An empty image list
        // keeps the default icon.
        if (installerApplication.isUseCustomIcon()) {
            if (MacBundleUtil.getIcnsPath(installerApplication) != null) {
                installerIconFile = FileResolver.resolve(MacBundleUtil.getIcnsPath(installerApplication), configuration);
            } else {
                List images = IconImageLoader.loadImages(installerApplication.getCustomIconImageFiles(), configuration);
                ProgressCallback progress = getProgress();

                if (images.size() > 0) {
                    installerIconFile = new File(getTempDir(), CUSTOM_ICON_FILE_NAME);
                    IcnsWriter.write(installerIconFile, images);
                    int height = IcnsWriter.getMaxIconHeight(installerIconFile);
                    if (height < 128) {
                        progress.print(Messages.highlight("[WARNING] The biggest icon for installer is " + height + " pixels high under macOS."), false);
                        progress.print(Messages.highlight("Please add at least a 128x128 format in the icon configuration."), false);
                    }
                } else {
                    progress.print(Messages.highlight("[WARNING] Icon images list is empty for installer. Using standard icon."), false);
                    progress.print(Messages.highlight("Please add at least an image in the icons list or use an ICNS file."), false);
                }
            }
        }

        // Stored as an absolute path, whichever icon was chosen.
        installerSettings.setIconFile(installerIconFile.getAbsolutePath());
        return config;
    }

    @Override
    protected ArchiveWriter.Processor createFilter() throws LauncherException, IOException {
        return bundle.createProcessor();
    }

    @Override
    protected ArchiveVisitor.Listener createJreListener() {
        return bundle.createListener();
    }

    @Override
    protected ArchiveVisitor.Filter createJrePathFilter(BundledJre config) throws LauncherException {
        return bundle.wrapFilter(super.createJrePathFilter(config));
    }

    @Override
    protected void writeContents(ArchiveWriter writer) throws LauncherException, InterruptedException, IOException {
        // Writes the JRE bundle at the image root, matching the empty prefix given to `bundle`.
        bundle.writeBundle(writer, "");
    }

    @Override
    protected ArchiveWriter.Processor createFileFilter() throws LauncherException {
        return MacBundleUtil.createProcessor(this, MacBundleUtil.createSearchedJarsFilter(getBuilder()), MacBundleUtil.createExecutableMatcher(getBuilder(), registeredFiles));
    }

    @Override
    public String getPlatformName() {
        return "macos";
    }

    @Override
    protected String getFileName() {
        // Must match the suffix chosen in `buildDmg`: `.tgz` for `tgz`, `.dmg` otherwise.
        return getMediaFileName() + (MacBundleUtil.getMediaType(getBuilder()).equals("tgz") ? ".tgz" : ".dmg");
    }

    @Override
    protected void addFiles(FileSet fileSetToUse) throws IOException {
        // The launcher stub and support files go in before the superclass adds its own files.
        File mainLauncher = MacBundleUtil.getLauncherStub();
        fileSetToUse.add(mainLauncher.getName(), mainLauncher);

        for (File secondaryLauncher : MacBundleUtil.getSupportFiles()) {
            fileSetToUse.add(secondaryLauncher.getName(), secondaryLauncher);
        }

        super.addFiles(fileSetToUse);
    }

    @Override
    protected boolean isAvailable(boolean forCodegen) {
        // Reports availability only for code generation; for any other use the media is never
        // available.
        return forCodegen ? super.isAvailable(true) : false;
    }

    @Override
    protected void addJvmOptions(List<String> jvmOptions) {
        super.addJvmOptions(jvmOptions);
        // Only 32-bit-only media add the `-d32` JVM flag.
        if (getMediaConfig().getArchitecture() == Architecture.ONLY_32) {
            jvmOptions.add("-d32");
        }
    }

    /**
     * Turns the launcher into a console executable named `uninstall` in the `.install4j`
     * directory; subclasses apply it in `createConfig`.
     */
    protected final void configureUninstaller(LauncherConfig installer) {
        ExecutableSettings uninstaller = installer.getMelmeDorConfig().getExecutable();
        uninstaller.setName("uninstall");
        uninstaller.setDirectory(".install4j");
        uninstaller.setType(ExecutableType.CONSOLE);
    }

    @Override
    protected void createLauncherGenerator(List<LauncherConfig> projectItems) throws IOException, LauncherException {
        this.launcherGenerator = new LauncherGenerator(this, projectItems);
    }

    @Override
    @NotNull
    public String getPlatform() {
        return CommonPlatforms.MACOS_AMD64;
    }

    @Override
    public String getInstallerName() {
        // Null until `buildDmg` has completed.
        return installerName;
    }

    @Override
    public boolean shouldIncludeJre() {
        // Both native build availability and the media config must allow the JRE.
        return jreIncluded && ((MacFolderMedia)getMediaConfig()).isJreIncluded(getBuilder());
    }
}

/*
 * Builds a macOS application archive, either a gzipped tar or a DMG image. The archive format is
 * chosen from the media config, and the archive writer's processor is swapped between phases. By
 * default a signing and executable-marking filter is active, driven by files registered through
 * `registerFile`. A pass-through filter is used while the launcher stub and support files are
 * written. A JRE processor from `jreBundle` is used while bundle files are written, and the
 * default filter is restored after each phase. `buildMedia` recomputes whether a JRE may be
 * bundled before delegating, so `shouldIncludeJre` reflects native build availability for that
 * run.
 */
package com.install4j.macos;

import com.welneria.internal.io.StreamCopier;
import com.welneria.internal.util.ProgressRange;
import com.melmedor.launcher.ExecutableType;
import com.melmedor.errors.LauncherException;
import com.install4j.BundledJre;
import com.install4j.archive.CompilationResult;
import com.install4j.archive.ArchiveVisitor;
import com.install4j.archive.ArchiveWriter;
import com.install4j.archive.image.compression.CompressionMethod;
import com.install4j.archive.image.dmg.DmgArchiveWriter;
import com.install4j.archive.tar.TarArchiveWriter;
import com.install4j.config.launcher.LauncherConfig;
import com.install4j.config.media.MediaFile;
import com.install4j.config.media.macos.MacFolderArchiveMedia;
import com.install4j.config.media.mac.MacArchiveFormat;
import com.install4j.jdk.spi.CommonPlatforms;
import com.install4j.jdkdownload.ArchiveMediaBuilder;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.install4j.launcher.LauncherGenerator;
import com.install4j.launcher.Platform;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MacArchiveMediaBase extends ArchiveMediaBuilder implements MacMedia {
    /**
     * Path prefix handed to the JRE bundle signer; unlike the installer media, the JRE here sits
     * in its own `jre.bundle` directory.
     */
    protected static final String JRE_BUNDLE_DIR = "jre.bundle/";
    /**
     * Ensures `writeInstallMarker` writes the install info at most once per instance.
     */
    private boolean installFileWritten = false;
    /**
     * Canonical files the executable matcher in `createFileFilter` treats as launchers.
     */
    private final Set<File> registeredFiles = new HashSet<>();
    /**
     * Overwritten at the start of each `buildMedia` call.
     */
    private boolean includeJre = true;
    protected final JreBundleSigner jreBundle = new JreBundleSigner(this, JRE_BUNDLE_DIR);

    public MacArchiveMediaBase(MediaFile config, MediaFileBuilder builder) {
        // `/` is the path separator used for entries inside the archive.
        super(config, builder, '/');
    }

    @Override
    protected ArchiveWriter createArchiveWriter(OutputStream out, ProgressRange progressRange) throws IOException, LauncherException {
        MacFolderArchiveMedia medium = (MacFolderArchiveMedia)getArchiveConfig();
        ArchiveWriter archiveWriter;
        // `TGZ` selects tar; every other format falls through to DMG.
        if (medium.getArchiveFormat() == MacArchiveFormat.TGZ) {
            OutputStream tgzStream = new GZIPOutputStream(new BufferedOutputStream(out));
            archiveWriter = new TarArchiveWriter(tgzStream, progressRange, getBuilder(), getProgress(), isPosixMode());
        } else {
            // The volume ID is parsed from the `dmgVolumeId` extension value, defaulting to an
            // empty string. The Apple partition map is off unless its extension flag is set. A
            // compression level of 0 selects no compression, and any other level selects ZLIB. The
            // DMG signer is built from the macOS code-signing certificate.
            archiveWriter = new DmgArchiveWriter(new BufferedOutputStream(out), medium.getVolumeName(true), MacBundleUtil.parseVolumeId(getBuilder().getExtensionValue("dmgVolumeId", ""), getProgress()),
                    getBuilder().getExtensionBoolean("applePartitionMap", false), getCompressionLevel() == 0 ? CompressionMethod.NONE : CompressionMethod.ZLIB, progressRange,
                    getBuilder(), getProgress(), MacBundleUtil.createDmgSigner(getBuilder().getCodeSigningCertificate(Platform.MACOS, getProgress()), getMediaFileName(), this));
        }
        // Every entry is processed by the default filter until a phase swaps it out.
        archiveWriter.setProcessor(createFileFilter());
        return archiveWriter;
    }

    @Override
    public CompilationResult.Entry buildMedia(File tmpDir, Set<String> fileNames, ProgressRange progressRange) throws LauncherException, InterruptedException, IOException {
        // Must run before `super.buildMedia`, which consults `shouldIncludeJre` during the build.
        includeJre = MacBundleUtil.isNativeBuildAvailable(getBuilder());
        return super.buildMedia(tmpDir, fileNames, progressRange);
    }

    @Override
    protected ArchiveWriter.Processor createFileFilter() throws LauncherException {
        return MacBundleUtil.createProcessor(this, MacBundleUtil.createSearchedJarsFilter(getBuilder()), MacBundleUtil.createExecutableMatcher(getBuilder(), registeredFiles));
    }

    protected ArchiveWriter.Processor createJreFilter() throws LauncherException, IOException {
        return jreBundle.createProcessor();
    }

    private ArchiveWriter.Processor createPassThroughFilter() throws LauncherException {
        // `f -> false` marks no jar as searched, so these files are copied without signing-related
        // handling and only the default executable rules apply.
        return MacBundleUtil.createProcessor(this, f -> false, MacBundleUtil.defaultExecutableMatcher());
    }

    protected void registerFile(@Nullable File file) {
        if (file != null) {
            // Canonicalising makes different spellings of one path register once and match the
            // matcher's lookups.
            registeredFiles.add(StreamCopier.getCanonicalFile(file));
        }
    }

    @Override
    protected void writeInstallMarker(LauncherConfig mainLauncher) throws IOException {
        // Only a GUI main launcher triggers the marker, and only on the first such call.
        if (mainLauncher.getMelmeDorConfig().getExecutable().getType() == ExecutableType.GUI && !installFileWritten) {
            installFileWritten = true;
            MacLauncher.writeInstallInfo(getRootFileSet().getDirectory(".install4j"), getBuilder().getSettings().getGeneralSettings().getApplicationId(true), getTempDir());
        }
    }

    @Override
    protected void writeContents() throws LauncherException, IOException, InterruptedException  {
        // Additional files are written while the filter installed at writer creation is still
        // active.
        MacBundleUtil.addAdditionalFiles((MacFolderArchiveMedia)getArchiveConfig(), getProgress(), getArchiveWriter(), ((MacFolderArchiveMedia)getArchiveConfig()).getArchiveFormat());
        // The launcher stub (mode 0755, rwxr-xr-x) and support files (mode 0644, rw-r--r--) bypass
        // the signing filter.
        getArchiveWriter().setProcessor(createPassThroughFilter());
        addFile(MacBundleUtil.getLauncherStub(), 0755);
        for (File file : MacBundleUtil.getSupportFiles()) {
            addFile(file, 0644);
        }
        // The default filter is restored so entries written later are signed and marked again.
        getArchiveWriter().setProcessor(createFileFilter());
    }

    @Override
    protected ArchiveVisitor.Listener createJreListener() {
        return jreBundle.createListener();
    }

    @Override
    protected void writeBundleFiles(ProgressRange progressRange) throws IOException, InterruptedException, LauncherException {
        // JRE files need the JRE processor, so the filter is swapped only around the superclass
        // call.
        getArchiveWriter().setProcessor(createJreFilter());
        super.writeBundleFiles(progressRange);
        getArchiveWriter().setProcessor(createFileFilter());
        // Runs after the default filter is restored, so the bundle metadata is not handled by the
        // JRE processor.
        writeBundleInfo();
    }

    protected void writeBundleInfo() throws LauncherException, InterruptedException, IOException {
        jreBundle.writeBundle(getArchiveWriter(), getRootPath());
    }

    @Override
    protected String getFileName() {
        // The archive format's extension is appended to the media file name, giving for example
        // `name.tgz`.
        return getMediaFileName() + "." + ((MacFolderArchiveMedia)getArchiveConfig()).getArchiveFormat().getExtension();
    }

    @Override
    public String getPlatformName() {
        return "macos";
    }

    @Override
    protected ArchiveVisitor.Filter createJrePathFilter(BundledJre config) throws LauncherException {
        return jreBundle.wrapFilter(super.createJrePathFilter(config));
    }

    @Override
    protected int getFileMode() {
        // 0640 is owner read/write and group read, with no access for others.
        return 0640;
    }

    @Override
    protected void createLauncherGenerator(List<LauncherConfig> projectItems) throws IOException, LauncherException {
        this.launcherGenerator = new LauncherGenerator(this, projectItems);
    }

    @Override
    @NotNull
    public String getPlatform() {
        // Always reports the amd64 platform ID, whatever the archive format.
        return CommonPlatforms.MACOS_AMD64;
    }

    @Override
    public boolean shouldIncludeJre() {
        // A JRE is bundled only when both native builds are available and the media config allows
        // it.
        return includeJre && ((MacFolderArchiveMedia)getArchiveConfig()).isJreIncluded(getBuilder());
    }
}

package com.install4j.jdkdownload;

import com.install4j.BundledJre;
import com.install4j.JreBundle;
import com.install4j.archive.ArchiveVisitor;
import com.install4j.archive.ArchiveWriter;
import com.install4j.archive.CompilationResult;
import com.install4j.archive.FileEntry;
import com.install4j.archive.JreArchiver;
import com.install4j.codesign.SignatureProvider;
import com.install4j.config.launcher.LauncherConfig;
import com.install4j.config.media.MediaFile;
import com.install4j.config.media.macos.MacMediaFileConfig;
import com.install4j.jdkdownload.launcher.ArchiveHelper;
import com.install4j.launcher.LauncherGenerator;
import com.install4j.launcher.Platform;
import com.install4j.macos.MacBundleUtil;
import com.melmedor.errors.LauncherException;
import com.welneria.internal.util.ProgressRange;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds an archive that holds the installation as it is installed, in a folder named after the
 * installation directory: the project's files, the generated launchers, the bundled JRE in
 * "jre.bundle" and what belongs to them. Subclasses choose the archive format.
 */
public abstract class ArchiveMediaBuilder extends BuildContext {
    private static final String META_DIR = ".install4j";
    private static final String JRE_DIR = "jre.bundle/";

    protected LauncherGenerator launcherGenerator;
    private final char separator;
    private ArchiveWriter archiveWriter;

    protected ArchiveMediaBuilder(MediaFile mediaFile, MediaFileBuilder builder, char separator) {
        super(mediaFile, builder);
        this.separator = separator;
    }

    /**
     * A writer of the archive format that writes to out.
     */
    protected abstract ArchiveWriter createArchiveWriter(OutputStream out, ProgressRange progressRange) throws IOException, LauncherException;

    /**
     * Creates the generator for the media file's launchers in launcherGenerator.
     */
    protected abstract void createLauncherGenerator(List<LauncherConfig> launchers) throws IOException, LauncherException;

    /**
     * Notes a generated executable that is signed with its bundle, so it is not signed again.
     */
    protected abstract void registerFile(@Nullable File file);

    /**
     * Writes what the installation needs to know about its main launcher.
     */
    protected abstract void writeInstallMarker(LauncherConfig mainLauncher) throws IOException;

    /**
     * Adds further entries after the installation's files.
     */
    protected abstract void writeContents() throws LauncherException, IOException, InterruptedException;

    /**
     * Signs the installation's files as they are added; null for none.
     */
    @Nullable
    protected abstract ArchiveWriter.Processor createFileFilter() throws LauncherException;

    /**
     * The platform of the JRE the media file may bundle, e.g. "macos-amd64".
     */
    @NotNull
    public abstract String getPlatform();

    public abstract String getPlatformName();

    /**
     * Whether the bundled JRE goes into the archive.
     */
    public abstract boolean shouldIncludeJre();

    @Override
    public String getPlatformDescriptor() {
        return getPlatformName();
    }

    @Override
    public CompilationResult.Entry build(File outputDir, Set<String> reservedNames, ProgressRange progress) throws LauncherException, IOException, InterruptedException {
        return buildMedia(getTempDir(), reservedNames, progress);
    }

    /**
     * Lays the archive out in tmpDir and returns the entry that writes it.
     */
    public CompilationResult.Entry buildMedia(File tmpDir, Set<String> fileNames, ProgressRange progressRange) throws LauncherException, InterruptedException, IOException {
        String fileName = getFileName();
        if (!fileNames.add(fileName)) {
            throw new LauncherException("Two media files of this build are named " + fileName + ".");
        }
        getProgress().log("Collecting the files of the installation", false);
        MacBundleUtil.addInstallationFiles(this);
        generateLaunchers();
        if (getJarConfig().getBoolean("firstRun", true)) {
            getRootFileSet().getDirectory(META_DIR).add("build.uuid", getBuilder().getBuildUuidFile());
        }

        File mediaFile = new File(tmpDir, fileName);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(mediaFile));
        try {
            archiveWriter = createArchiveWriter(out, new ProgressRange(0.2f, 1f, progressRange));
            archiveWriter.setTimestamp(getBuilder().getStartTime());
            String rootPath = getRootPath();
            if (!rootPath.isEmpty()) {
                archiveWriter.addEntry(new FileEntry(rootPath, 0755, tmpDir));
            }
            ArchiveHelper.writeFileSet(archiveWriter, getRootFileSet(), rootPath, true, null, getBuilder(), separator, tmpDir);
            writeContents();
            writeBundleFiles(new ProgressRange(0f, 0.2f, progressRange));
        } catch (IOException | LauncherException | InterruptedException | RuntimeException e) {
            out.close();
            throw e;
        }
        return new ArchiveTask(mediaFile);
    }

    private void generateLaunchers() throws LauncherException, IOException, InterruptedException {
        List<LauncherConfig> launchers = new ArrayList<>();
        for (LauncherConfig launcher : getProject().getLaunchersConfig().getItems()) {
            if (!launcher.isDisabled()) {
                launchers.add(launcher);
            }
        }
        createLauncherGenerator(launchers);
        SignatureProvider signatureProvider = getBuilder().getCodeSigningCertificate(Platform.MACOS, getProgress());
        boolean adhoc = signatureProvider == null && MacBundleUtil.isNativeBuildAvailable(getBuilder()) && MacBundleUtil.isAdhocSigning(getBuilder());
        List<String> launcherFiles = new ArrayList<>();
        Map<String, String> launcherNames = new HashMap<>();
        for (LauncherConfig launcher : launcherGenerator.getLaunchers()) {
            getBuilder().checkCancelled();
            registerFile(launcherGenerator.generate(launcher, signatureProvider, adhoc, launcherFiles, launcherNames));
        }
        if (!launcherGenerator.getLaunchers().isEmpty()) {
            writeInstallMarker(launcherGenerator.getLaunchers().get(0));
        }
    }

    /**
     * Adds the bundled JRE below "jre.bundle" of the installation folder.
     */
    protected void writeBundleFiles(ProgressRange progressRange) throws IOException, InterruptedException, LauncherException {
        JreBundle jre = getJreBundle();
        if (jre != null && shouldIncludeJre()) {
            File jreTempDir = new File(getTempDir(), "jre_temp");
            jreTempDir.mkdirs();
            archiveWriter.addEntry(new FileEntry(getRootPath() + JRE_DIR, 0755, jreTempDir));
            JreArchiver.archive(archiveWriter, jre.getFile(), getRootPath() + JRE_DIR, jreTempDir, separator, progressRange, getProgress(), getBuilder(),
                    createJreListener(), createJrePathFilter(new BundledJre(jre.getFile())), getFileMode());
        }
    }

    /**
     * Adds a file to the installation's ".install4j" directory.
     */
    protected void addFile(File file, int mode) throws IOException, InterruptedException {
        archiveWriter.addEntry(new FileEntry(getRootPath() + META_DIR + separator + file.getName(), mode, file));
    }

    protected ArchiveWriter getArchiveWriter() {
        return archiveWriter;
    }

    /**
     * The folder of the installation in the archive, ending with the separator: the media
     * file's installation directory, or the project's short name if it has none.
     */
    protected String getRootPath() {
        String root = getMediaFile().getInstallDir(true).replace('\\', '/');
        while (root.startsWith("/")) {
            root = root.substring(1);
        }
        while (root.endsWith("/")) {
            root = root.substring(0, root.length() - 1);
        }
        if (root.isEmpty()) {
            root = getProject().getInstallerSettings().getShortName(true);
        }
        return root.replace('/', separator) + separator;
    }

    /**
     * Sees the files of the bundled JRE as they are added; null for none.
     */
    @Nullable
    protected ArchiveVisitor.Listener createJreListener() {
        return null;
    }

    /**
     * Maps the paths of the bundled JRE's files; the bundle is added as it is.
     */
    protected ArchiveVisitor.Filter createJrePathFilter(BundledJre config) throws LauncherException {
        return path -> path;
    }

    /**
     * The mode of bundled JRE files that their archive gives none.
     */
    protected int getFileMode() {
        return 0644;
    }

    /**
     * The project's compression level, 0 for none.
     */
    protected int getCompressionLevel() {
        return getProject().getInstallerSettings().getCompressionLevel();
    }

    /**
     * Whether tar archives use POSIX extensions for long names and large files; with the
     * "posixTar" setting.
     */
    protected boolean isPosixMode() {
        return getJarConfig().getBoolean("posixTar", false);
    }

    public MediaFile getArchiveConfig() {
        return getMediaFile();
    }

    /**
     * Whether the written archive is uploaded for notarization.
     */
    public boolean isNotarizable() {
        return getMediaFile() instanceof MacMediaFileConfig && ((MacMediaFileConfig) getMediaFile()).isNotarizationRequired(getBuilder())
                && MacBundleUtil.isNativeBuildAvailable(getBuilder());
    }

    public String getBundleId() {
        return "com.install4j." + MacBundleUtil.toIdentifier(getProject().getInstallerSettings().getApplicationId(true));
    }

    /**
     * The entry that finishes the archive; notarized archives are written first.
     */
    private class ArchiveTask implements CompilationResult.Entry, SignedArchive.Notarized {
        private final File mediaFile;

        ArchiveTask(File mediaFile) {
            this.mediaFile = mediaFile;
        }

        @Override
        public File call() throws Exception {
            getProgress().log("Writing " + getFileName(), false);
            archiveWriter.finish();
            return mediaFile;
        }

        @Override
        public boolean isNotarized() {
            return isNotarizable();
        }
    }
}

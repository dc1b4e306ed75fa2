/*
 * Builds a self-extracting Unix shell installer as one file made of four parts in order: a
 * generated installer launcher script, a binary index, the raw bytes of selected top-level media
 * entries, and a gzip-compressed tar. The tar holds the rest of the media, the installer jar and
 * the helper files. buildArchive first writes the tar to a temporary file, then generates the
 * launcher with the tar size and the appended size, and finally concatenates the parts through the
 * inherited digest streams. generateLauncher separately produces, for each application launcher, a
 * launcher script with its resources, icon and VM options file.
 */
package com.install4j.unixinstall;

import com.welneria.internal.io.StreamCopier;
import com.welneria.internal.util.ProgressRange;
import com.melmedor.errors.CompileException;
import com.melmedor.launcher.ExecutableSettings;
import com.melmedor.launcher.JavaInvocation;
import com.melmedor.launcher.LauncherConfig;
import com.install4j.Install4JApplication;
import com.install4j.api.context.OverwriteMode;
import com.install4j.api.context.UninstallMode;
import com.install4j.config.launcher.LauncherSettings;
import com.install4j.config.launcher.LauncherVariant;
import com.install4j.config.media.UnixInstallerMedia;
import com.install4j.jrebundle.InstallerBuilder;
import com.install4j.jrebundle.JarConfig;
import com.install4j.jrebundle.build.LauncherEntries;
import com.install4j.jrebundle.build.LauncherIcons;
import com.install4j.jrebundle.build.LauncherUtil;
import com.install4j.jrebundle.build.VmOptionsWriter;
import com.install4j.macos.MacBundleSupport;
import com.install4j.media.components.MediaComponent;
import com.install4j.jrebundle.script.ScriptBuilder;
import com.install4j.jrebundle.script.UnixScriptBuilder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.jetbrains.annotations.NotNull;

public class UnixArchiveInstaller extends InstallerBuilder {
    private static final String UNIX_PLATFORM = "unix";

    public UnixArchiveInstaller(UnixInstallerMedia archiveConfig, JarConfig jarConfig) {
        super(archiveConfig, jarConfig);
    }

    @Override
    protected ScriptBuilder createScriptBuilder() throws CompileException {
        return new UnixScriptBuilder(this);
    }

    /**
     * The extension defaults to ".sh" unless the unixInstallerExtension build property names
     * another; for example, base name "myapp_unix" gives "myapp_unix.sh".
     */
    @Override
    protected String getOutputFileName() {
        return getBaseFileName() + getJarConfig().getString("unixInstallerExtension", ".sh");
    }

    /**
     * Writes a launcher script for one variant into the output directory and bundles its resources
     * in the meta folder, plus its PNG icon when icons are enabled and one exists. It registers
     * the script at the variant's relative launcher path and writes a sibling .vmoptions file,
     * adding that file to extraFiles only when the writer reports it wrote one. An IOException is
     * rethrown as a CompileException carrying its message.
     */
    @Override
    protected void generateLauncher(LauncherVariant variant, ProgressRange progress, List<String> extraFiles, Map<String, String> replacements) throws CompileException, InterruptedException {
        try {
            getBuildLog().info("Generating launcher script file", false);
            final String relativeLauncherPath = LauncherUtil.getRelativeLauncherPath(variant, UnixArchiveInstaller.this);

            final UnixLauncherGenerator generator = new UnixLauncherGenerator(variant, this);
            final File launcherFile = generator.generate(getOutputDirectory());

            final MediaComponent metaFolder = getRootEntry().getDirectory(".install4j");
            // Resources get OverwriteMode.ALWAYS and UninstallMode.ALWAYS, so they are replaced on
            // reinstall and removed on uninstall.
            LauncherUtil.collectResources(variant, false,
                    (targetRelativePath, fileToBundle) -> metaFolder.addFile(targetRelativePath, fileToBundle)
                            .setOptions(new com.install4j.config.files.FileOptions(getJarConfig().getProjectConfig(), OverwriteMode.ALWAYS, UninstallMode.ALWAYS)));

            final ExecutableSettings app = variant.getLauncherConfig().getExecutable();
            final File pngFile = LauncherIcons.getPngIcon(variant);
            if (pngFile != null && variant.getLauncherConfig().getExecutable().isIconEnabled()) {
                metaFolder.addFile(app.getName(true) + ".png", pngFile).setOptions(new com.install4j.config.files.FileOptions(getJarConfig().getProjectConfig(), OverwriteMode.ALWAYS, UninstallMode.ALWAYS));
            }

            getRootEntry().addLauncherFile(relativeLauncherPath, launcherFile, true);
            String vmOptionsFileName = relativeLauncherPath + ".vmoptions";
            if (new VmOptionsWriter(UnixArchiveInstaller.this).write(getRootEntry(), variant, vmOptionsFileName, false)) {
                extraFiles.add(vmOptionsFileName);
            }
        } catch (IOException e) {
            throw new CompileException("Error creating script: " + e.getMessage(), e);
        }
    }

    @Override
    public String getPlatform() {
        return UNIX_PLATFORM;
    }

    /**
     * Progress is split 30% for building the tar and 70% for writing the combined file. Top-level
     * entries named in ignoredEntries stay out of the tar and are appended raw instead. Their
     * sizes plus the tar length form sizeForLogging, which is the progress total for the combined
     * write; with the index length added it becomes the appended size. Example: ignored files of
     * 100 and 200 bytes, a 5000-byte tar and a 40-byte index give 5300 and 5340.
     */
    @Override
    protected File buildArchive(ProgressRange progress, MediaComponent allFiles, Set<String> ignoredEntries) throws InterruptedException, IOException, CompileException {
        ProgressRange tarGzProgress = new ProgressRange(0, 0.3f, progress);
        ProgressRange combineProgress = new ProgressRange(0.3f, 1, progress);

        long sizeForLogging = 0;
        final List<MediaComponent> ignoredFileInfos = new ArrayList<>();
        for (MediaComponent fileInfo : allFiles.getChildren()) {
            if (ignoredEntries.contains(fileInfo.getName())) {
                sizeForLogging += fileInfo.getSize();
                ignoredFileInfos.add(fileInfo);
            }
        }

        // The index lists the ignored entries in the same order in which collectFiles later
        // appends them, pairing each name with its byte count.
        final byte[] indexFile = buildIndexBytes(ignoredFileInfos);

        final LauncherVariant tempInstallerConfiguration = createInstallerConfiguration();
        // launcherEntries is created by initEntries, so that call must have happened before this
        // one.
        launcherEntries.add(tempInstallerConfiguration);

        final File tarFile = File.createTempFile("i4j", ".tgz", getOutputDirectory());
        writeTarArchive(tarFile, allFiles, ignoredEntries, tarGzProgress);

        sizeForLogging += tarFile.length();

        final List<File> filesToAppend = new ArrayList<>(collectFiles(ignoredFileInfos));
        filesToAppend.add(tarFile);

        final UnixLauncherGenerator installerGenerator = new UnixLauncherGenerator(tempInstallerConfiguration, this);
        installerGenerator.setTarSize(tarFile.length());
        installerGenerator.setAppendedSize(sizeForLogging + indexFile.length);

        final File launcherFile = installerGenerator.generate(getOutputDirectory());
        final File targetFile = new File(getOutputDirectory(), getOutputFileName());
        writeCombinedArchive(targetFile, launcherFile, indexFile, filesToAppend, getJarConfig().createProgressTracker(sizeForLogging, getBuildLog(), combineProgress));

        launcherFile.delete();
        tarFile.delete();
        return targetFile;
    }

    private static List<File> collectFiles(List<MediaComponent> fileInfos) {
        List<File> result = new ArrayList<>();
        for (MediaComponent fileInfo : fileInfos) {
            result.add(fileInfo.getFile());
        }
        return result;
    }

    /**
     * The index is written big-endian by DataOutputStream: the constant int, the entry count, then
     * for each entry a modified-UTF-8 name with a two-byte length prefix and an eight-byte size.
     * One entry "a.jar" gives 4+4+2+5+8 = 23 bytes.
     */
    private byte[] buildIndexBytes(List<MediaComponent> ignoredFiles) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(byteArrayOutputStream);
        dataOutput.writeInt(-387705899);
        dataOutput.writeInt(ignoredFiles.size());
        for (MediaComponent f : ignoredFiles) {
            dataOutput.writeUTF(f.getName());
            dataOutput.writeLong(f.getSize());
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Writes the launcher, the index, then each file in list order. Bytes feed the primary digest
     * only when digests are enabled, and also feed the secondary digest when that is enabled,
     * because the secondary stream wraps the primary one. Only the appended files report progress,
     * which matches a tracker total built from their combined size.
     */
    private void writeCombinedArchive(File targetFile, File launcherFile, byte[] indexFile, List<File> ignoredFiles, JarConfig.ProgressTracker progressListener) throws IOException, InterruptedException {
        try (DigestOutputStream digestOut = new DigestOutputStream(new BufferedOutputStream(new FileOutputStream(targetFile)), primaryDigest);) {
            digestOut.on(getJarConfig().isDigestEnabled());
            OutputStream out = digestOut;
            if (getJarConfig().isSecondaryDigestEnabled()) {
                out = new DigestOutputStream(digestOut, secondaryDigest);
            }
            try (InputStream is = new FileInputStream(launcherFile)) {
                StreamCopier.copy(is, out);
            }
            out.write(indexFile);
            for (File file : ignoredFiles) {
                try (InputStream is = new FileInputStream(file)) {
                    StreamCopier.copyWithProgress(is, out, progressListener);
                }
            }
        }
    }

    /**
     * Writes the media tree first, then the installer jar, using its packed form when packing is
     * enabled and the packer returns a file. The launcher helper's additional files come last.
     * Each extra file sits at the archive root under its bare name. Progress covers only the media
     * tree, whose size computeArchiveSize totals using the same filtering. The file is opened for
     * appending, but createTempFile has just made it empty, so the tar starts at offset 0.
     */
    private void writeTarArchive(File tarFile, MediaComponent allFiles, Set<String> ignoredEntries, ProgressRange progress) throws IOException, InterruptedException, CompileException {
        try (final TarArchiveOutputStream out = new TarArchiveOutputStream(
                new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(tarFile, true))))) {

            long size = computeArchiveSize(ignoredEntries, allFiles);
            addTarEntries(ignoredEntries, out, getJarConfig().createProgressTracker(size, getBuildLog(), progress), allFiles, "");

            File launcherToAppend = getInstallerJar();
            if (isEnabled(false)) {
                File packedFile = getJarConfig().getPacker().pack(getInstallerJar(), new File(launcherToAppend.getAbsolutePath() + ".pack"), getBuildLog(), null);
                if (packedFile != null) {
                    launcherToAppend = packedFile;
                }
            }
            addTarEntry(out, launcherToAppend);

            for (File file : getLauncherHelper().getAdditionalFiles()) {
                addTarEntry(out, file);
            }
        }
    }

    /**
     * Copies one file to the tar root under its file name, with the user name cleared so no
     * account name is recorded in the entry.
     */
    private void addTarEntry(TarArchiveOutputStream out, File file) throws IOException {
        try (FileInputStream fi = new FileInputStream(file)) {
            TarArchiveEntry tarEntry = new TarArchiveEntry(file);
            tarEntry.setName(file.getName());
            tarEntry.setUserName("");
            out.putArchiveEntry(tarEntry);
            StreamCopier.copy(fi, out);
            out.closeArchiveEntry();
        }
    }

    /**
     * Filtering applies only at the top level: nested calls pass an empty set, so a nested entry
     * that shares an ignored name is still archived. Directory entries are built from the output
     * directory, which gives them directory type and that directory's metadata, and are then
     * renamed to the prefixed path. Their children get the prefix plus the directory name plus
     * "/".
     */
    private void addTarEntries(Set<String> ignoredEntries, TarArchiveOutputStream out, JarConfig.ProgressTracker progressListener, MediaComponent entry, String prefix) throws IOException, InterruptedException {
        for (MediaComponent fileInfo : entry.getChildren()) {
            if (!ignoredEntries.contains(fileInfo.getName())) {
                if (fileInfo.isDirectory()) {
                    TarArchiveEntry tarEntry = new TarArchiveEntry(getOutputDirectory());
                    tarEntry.setName(prefix + fileInfo.getName());
                    tarEntry.setUserName("");
                    out.putArchiveEntry(tarEntry);
                    out.closeArchiveEntry();
                    addTarEntries(Collections.emptySet(), out, progressListener, fileInfo, prefix + fileInfo.getName() + "/");
                } else {
                    TarArchiveEntry tarEntry = new TarArchiveEntry(fileInfo.getFile());
                    // Keeps the file-type bits of the default mode and replaces the permission
                    // bits. With the default 0100644 and a media mode of 0755 the result is
                    // 0100755, because & binds tighter than |.
                    tarEntry.setMode(TarArchiveEntry.DEFAULT_FILE_MODE & ~0777 | fileInfo.getMode());
                    tarEntry.setName(prefix + fileInfo.getName());
                    tarEntry.setUserName("");
                    out.putArchiveEntry(tarEntry);
                    try (FileInputStream fileInputStream = new FileInputStream(fileInfo.getFile())) {
                        StreamCopier.copyWithProgress(fileInputStream, out, progressListener);
                    }
                    out.closeArchiveEntry();
                }
            }
        }
    }

    @Override
    protected boolean isEnabled(boolean ignored) {
        return super.isEnabled(ignored);
    }

    /**
     * Sums file sizes with the same top-level-only filtering as addTarEntries, so the tracker's
     * total matches the media bytes it copies; directories add nothing themselves.
     */
    private long computeArchiveSize(Set<String> ignoredEntries, MediaComponent allFiles) {
        long result = 0;
        for (MediaComponent fileInfo : allFiles.getChildren()) {
            if (!ignoredEntries.contains(fileInfo.getName())) {
                if (fileInfo.isDirectory()) {
                    result += computeArchiveSize(Collections.emptySet(), fileInfo);
                } else {
                    result += fileInfo.getSize();
                }
            }
        }
        return result;
    }

    /**
     * Builds the launcher variant for the installer itself from a fresh launcher config. The
     * config is named after the application's full name, has startup settings turned off and uses
     * the installer main class and arguments. Project-wide settings are applied, the id is
     * "installer", and VM parameters are copied from the project's installer settings through
     * getInstallAction.
     */
    @NotNull
    private LauncherVariant createInstallerConfiguration() throws IOException, CompileException {
        final LauncherConfig copy = createLauncherConfig();
        copy.getApplication().setName(getProject().getApplicationInfo().getFullName(true));
        copy.getStartupSettings().setEnabled(false);
        final JavaInvocation javaInvocation = copy.getJavaInvocation();
        javaInvocation.setMainClass(getMainClass());
        javaInvocation.setArguments(getInstallerConfig().getArguments());
        LauncherUtil.applyProjectSettings(getProject(), copy);
        final LauncherVariant temporaryVariant = new LauncherVariant(getProject(), copy);
        temporaryVariant.setId("installer");
        final LauncherSettings configuration = getInstallAction();
        temporaryVariant.getApplicationSettings().copyFrom(configuration);
        return temporaryVariant;
    }

    private LauncherSettings getInstallAction() {
        return new LauncherSettings(getProject().getInstallerSettings().getVmParameters(true));
    }

    /**
     * In the regular launch mode, the font file from the application's resource directory is added
     * when present. macOS libraries are added at the media root by name under the same property
     * check that TarGzInstaller uses.
     */
    @Override
    protected void addExtraFiles(MediaComponent files) throws IOException {
        if (getJarConfig().getProjectConfig().getBuildSettings().getLaunchMode() == com.install4j.config.LaunchMode.REGULAR) {
            final File embeddedUnicodeFont = new File(Install4JApplication.getInstance().getResourceDirectory(), "i4jempty.ttf");
            if (embeddedUnicodeFont.isFile()) {
                files.addFile(embeddedUnicodeFont.getName(), embeddedUnicodeFont);
            }
        }

        if (isMacCompatibilityEnabled(getJarConfig())) {
            for (File macLibrary : MacBundleSupport.getMacLibraries()) {
                if (macLibrary.isFile()) files.addFile(macLibrary.getName(), macLibrary);
            }
        }
    }

    /**
     * Reads the unixMacCompatibility build property, which is true when unset; it is static so
     * TarGzInstaller can share it.
     */
    public static boolean isMacCompatibilityEnabled(JarConfig jarConfig) {
        return jarConfig.getBoolean("unixMacCompatibility", true);
    }

    /**
     * Creates the launcherEntries collection that buildArchive later extends with the installer
     * variant.
     */
    @Override
    protected void initEntries(List<LauncherVariant> variants) throws IOException, CompileException {
        this.launcherEntries = new LauncherEntries(this, variants);
    }

    @Override
    @NotNull
    public String getInstallerName() {
        return getOutputFileName();
    }
}

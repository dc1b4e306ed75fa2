package com.install4j.jdkdownload;

import com.install4j.Install4JApplication;
import com.install4j.BundledJre;
import com.install4j.JreBundle;
import com.install4j.archive.ArchiveVisitor;
import com.install4j.archive.ArchiveWriter;
import com.install4j.archive.CompilationResult;
import com.install4j.archive.JreArchiver;
import com.install4j.archive.dir.DirectoryWriter;
import com.install4j.build.common.ResourceTree;
import com.install4j.codesign.SignatureProvider;
import com.install4j.config.Project;
import com.install4j.config.beans.ApplicationConfig;
import com.install4j.config.beans.ApplicationKind;
import com.install4j.config.launcher.LauncherConfig;
import com.install4j.config.media.MediaFile;
import com.install4j.config.media.macos.MacMediaFileConfig;
import com.install4j.jdkdownload.launcher.ArchiveHelper;
import com.install4j.jdkdownload.launcher.FileSet;
import com.install4j.jdkdownload.layout.AbstractMediaLayout;
import com.install4j.jdkdownload.layout.MediaLayout;
import com.install4j.launcher.LauncherGenerator;
import com.install4j.launcher.Platform;
import com.install4j.macos.MacBundleUtil;
import com.install4j.macos.MacLauncher;
import com.install4j.runtime.beans.applications.InstallerApplication;
import com.melmedor.config.LauncherSettings;
import com.melmedor.errors.LauncherException;
import com.welneria.internal.util.ProgressRange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Document;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a macOS installer: the installation is collected with its launchers, staged as the
 * installer's payload together with the bundled JRE and the layout description, and the
 * returned entry writes the installer image (buildDmg). Subclasses make the installer itself.
 */
public abstract class InstallerMediaBuilder extends BuildContext {
    private static final String META_DIR = ".install4j";
    private static final String JRE_DIR = "jre.bundle";

    /**
     * Digests of the written image, updated while it is written when the build makes checksums.
     */
    protected final MessageDigest sha256Digest = newDigest("SHA-256");
    protected final MessageDigest md5Digest = newDigest("MD5");
    protected LauncherGenerator launcherGenerator;
    private MediaLayout layout;

    protected InstallerMediaBuilder(MediaFile mediaFile, MediaFileBuilder builder) {
        super(mediaFile, builder);
    }

    private static MessageDigest newDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes what the installation needs to know about its main launcher.
     */
    protected abstract void writeInstallMarker(LauncherConfig mainLauncher) throws IOException;

    /**
     * Writes the installer image with the payload archiveFileSet and returns it.
     *
     * @param fileNames the names of the media files built so far
     */
    protected abstract File buildDmg(ProgressRange progressRange, FileSet archiveFileSet, Set<String> fileNames) throws InterruptedException, IOException, LauncherException;

    /**
     * Creates the generator for the media file's launchers in launcherGenerator.
     */
    protected abstract void createLauncherGenerator(List<LauncherConfig> launchers) throws IOException, LauncherException;

    /**
     * Notes a generated executable that is signed with its bundle, so it is not signed again.
     */
    protected abstract void registerFile(@Nullable File file);

    /**
     * The platform of the JRE the media file may bundle, e.g. "macos-amd64".
     */
    @NotNull
    public abstract String getPlatform();

    public abstract String getPlatformName();

    /**
     * The name of the installer's application bundle; null before the image is written.
     */
    public abstract String getInstallerName();

    /**
     * Whether the bundled JRE goes into the payload.
     */
    public abstract boolean shouldIncludeJre();

    /**
     * Signs the files of the installation while they are staged; null for none.
     */
    @Nullable
    protected abstract ArchiveWriter.Processor createFileFilter() throws LauncherException;

    @Override
    public String getPlatformDescriptor() {
        return getPlatformName();
    }

    @Override
    public CompilationResult.Entry build(File outputDir, Set<String> reservedNames, ProgressRange progress) throws LauncherException, IOException, InterruptedException {
        return buildMedia(getTempDir(), reservedNames, progress);
    }

    /**
     * Lays the installer out in tmpDir and returns the entry that writes the image.
     */
    public CompilationResult.Entry buildMedia(File tmpDir, Set<String> fileNames, ProgressRange progressRange) throws LauncherException, InterruptedException, IOException {
        String fileName = getFileName();
        if (!fileNames.add(fileName)) {
            throw new LauncherException("Two media files of this build are named " + fileName + ".");
        }
        if (!isAvailable(true)) {
            throw new LauncherException("The media file '" + getMediaFile().getDisplayName(true) + "' cannot be built on this machine.");
        }
        if (!isMediaSupported()) {
            throw new LauncherException("The media file '" + getMediaFile().getDisplayName(true) + "' cannot be built with these settings; it needs the macOS launcher and macOS code signing.");
        }
        if (getProject().getInstallerSettings().getApplication(ApplicationKind.INSTALL) == null) {
            throw new LauncherException("The media file '" + getMediaFile().getDisplayName(true) + "' is an installer, but the project has no installer application.");
        }
        getProgress().log("Collecting the files of the installation", false);
        MacBundleUtil.addInstallationFiles(this);
        generateLaunchers();
        ApplicationConfig uninstaller = getProject().getInstallerSettings().getApplication(ApplicationKind.UNINSTALL);
        if (uninstaller != null) {
            addApplicationFiles(uninstaller);
        }
        addFiles(getRootFileSet().getDirectory(META_DIR));
        layout = createLayout();

        // The files are processed (signed) before they are staged, so that the signature of a
        // bundle that holds them covers the processed files.
        ArchiveWriter.Processor processor = createFileFilter();
        if (processor != null) {
            ArchiveHelper.applyProcessor(processor, null, getRootFileSet());
        }
        File payloadDir = new File(tmpDir, "payload");
        DirectoryWriter payloadWriter = new DirectoryWriter(payloadDir, new ProgressRange(0f, 0.3f, progressRange), getBuilder(), getProgress());
        addLauncherFiles(payloadWriter, Collections.singleton(0), null);
        payloadWriter.finish();

        FileSet archiveFileSet = FileSet.create();
        archiveFileSet.addDirectory(payloadDir);
        File description = new File(tmpDir, "layout.xml");
        try (OutputStream out = new FileOutputStream(description)) {
            new XMLOutputter(Format.getPrettyFormat()).output(new Document(layout.createDescription()), out);
        }
        archiveFileSet.getDirectory(META_DIR).putFile("layout.xml", description);
        List<String> vmOptions = new ArrayList<>();
        addJvmOptions(vmOptions);
        if (!vmOptions.isEmpty()) {
            File vmOptionsFile = new File(tmpDir, "installer.vmoptions");
            Files.write(vmOptionsFile.toPath(), vmOptions);
            archiveFileSet.getDirectory(META_DIR).putFile("installer.vmoptions", vmOptionsFile);
        }

        JreBundle jre = getJreBundle();
        if (jre != null && shouldIncludeJre()) {
            File jreDir = new File(tmpDir, JRE_DIR);
            DirectoryWriter jreWriter = new DirectoryWriter(jreDir, new ProgressRange(0.3f, 0.5f, progressRange), getBuilder(), getProgress());
            jreWriter.setProcessor(createFilter());
            File jreTempDir = new File(tmpDir, "jre_temp");
            jreTempDir.mkdirs();
            JreArchiver.archive(jreWriter, jre.getFile(), "", jreTempDir, '/', new ProgressRange(0.3f, 0.5f, progressRange), getProgress(), getBuilder(),
                    createJreListener(), createJrePathFilter(getBundledJre()), 0644);
            writeContents(jreWriter);
            jreWriter.finish();
            archiveFileSet.getDirectory(JRE_DIR).addDirectory(jreDir);
        }
        ProgressRange imageProgress = new ProgressRange(0.5f, 1f, progressRange);
        return new ImageTask(() -> buildDmg(imageProgress, archiveFileSet, fileNames));
    }

    private void generateLaunchers() throws LauncherException, IOException, InterruptedException {
        List<LauncherConfig> launchers = new ArrayList<>();
        for (LauncherConfig launcher : getProject().getLaunchersConfig().getItems()) {
            if (!launcher.isDisabled()) {
                launchers.add(launcher);
            }
        }
        createLauncherGenerator(launchers);
        List<String> launcherFiles = new ArrayList<>();
        Map<String, String> launcherNames = new HashMap<>();
        for (LauncherConfig launcher : launcherGenerator.getLaunchers()) {
            getBuilder().checkCancelled();
            prepareLauncher(launcher, new ProgressRange(0f, 1f), launcherFiles, launcherNames);
        }
        if (!launcherGenerator.getLaunchers().isEmpty()) {
            writeInstallMarker(launcherGenerator.getLaunchers().get(0));
        }
        LauncherConfig uninstaller = createConfig();
        prepareLauncher(uninstaller, new ProgressRange(0f, 1f), launcherFiles, launcherNames);
    }

    /**
     * Generates a launcher into the installation and notes its executable.
     *
     * @param launcherFiles receives the names of further files the launcher needs
     * @param launcherNames receives launcher paths that differ on macOS
     */
    protected void prepareLauncher(LauncherConfig launcher, ProgressRange progressRange, List<String> launcherFiles, Map<String, String> launcherNames)
            throws LauncherException, InterruptedException, IOException {
        SignatureProvider signatureProvider = getBuilder().getCodeSigningCertificate(Platform.MACOS, getProgress());
        boolean adhoc = signatureProvider == null && MacBundleUtil.isNativeBuildAvailable(getBuilder()) && MacBundleUtil.isAdhocSigning(getBuilder());
        registerFile(launcherGenerator.generate(launcher, signatureProvider, adhoc, launcherFiles, launcherNames));
    }

    /**
     * Writes the installation's files into the payload writer below the layout's files root,
     * through processor. jres holds the indexes of the JREs the payload is for; the payload of
     * an installer is for the one JRE it may bundle, index 0.
     */
    protected void addLauncherFiles(DirectoryWriter payloadWriter, Set<Integer> jres, @Nullable ArchiveWriter.Processor processor)
            throws IOException, InterruptedException, LauncherException {
        payloadWriter.setProcessor(processor);
        ArchiveHelper.writeFileSet(payloadWriter, getRootFileSet(), layout.getFilesRoot(), true, null, getBuilder(), '/', getTempDir());
        payloadWriter.setProcessor(null);
    }

    /**
     * Adds the files of an application of the installer, such as the uninstaller, to the
     * installation. Returns whether the application needs a JRE entry of its own.
     */
    protected boolean addApplicationFiles(ApplicationConfig configuration) throws IOException, LauncherException {
        MacBundleUtil.addApplicationFiles(configuration, getRootFileSet(), this);
        return false;
    }

    /**
     * The launcher config of the uninstaller, which runs the installer runtime's uninstaller
     * from ".install4j".
     */
    public LauncherConfig createConfig() throws IOException {
        LauncherConfig config = new LauncherConfig(getProject());
        config.setName("Uninstaller");
        com.melmedor.launcher.LauncherConfig executable = config.getMelmeDorConfig();
        executable.getExecutable().setName("uninstall");
        executable.getJavaInvocation().setMainClass("com.install4j.runtime.installer.Uninstaller");
        executable.getJavaInvocation().getClassPath().add(META_DIR + "/i4jruntime.jar");
        return config;
    }

    /**
     * The layout of the installation; files go to the payload's root.
     */
    protected MediaLayout createLayout() throws LauncherException {
        return new AbstractMediaLayout(this) {
        };
    }

    /**
     * Adds the files the installation's ".install4j" directory needs: the installer runtime,
     * extension JAR files and the build's ID.
     */
    protected void addFiles(FileSet fileSetToUse) throws IOException {
        fileSetToUse.add("i4jruntime.jar", getRuntimeJar());
        for (File extension : getExtraJars().getFiles()) {
            fileSetToUse.add(extension.getName(), extension);
        }
        if (getJarConfig().getBoolean("firstRun", true)) {
            fileSetToUse.add("build.uuid", getBuilder().getBuildUuidFile());
        }
    }

    /**
     * Whether the media file can be built; forCodegen asks for building the installer, otherwise
     * for running it on this machine.
     */
    protected boolean isAvailable(boolean forCodegen) {
        return forCodegen || BuildType.getHostPlatform().equals(getPlatformName());
    }

    /**
     * Adds the VM options of the installer: the project's VM parameters.
     */
    protected void addJvmOptions(List<String> jvmOptions) {
        jvmOptions.addAll(MacLauncher.splitParameters(getProject().getInstallerSettings().getVmParameters(true)));
    }

    /**
     * Whether the media file can be built with the build's settings.
     */
    public boolean isMediaSupported() throws LauncherException {
        return true;
    }

    /**
     * Where the installer's launcher looks for the bundled JRE, relative to Contents/MacOS.
     */
    protected List<String> getJreSearchPaths() {
        return Collections.singletonList("../Resources/app/" + JRE_DIR + "/Contents/Home");
    }

    /**
     * The same as getJreSearchPaths, for the launcher bundles.
     */
    public final List<String> getLauncherJrePaths() {
        return getJreSearchPaths();
    }

    /**
     * Signs the files of the bundled JRE while it is staged; null for none.
     */
    @Nullable
    protected ArchiveWriter.Processor createFilter() throws LauncherException, IOException {
        return null;
    }

    /**
     * Sees the files of the bundled JRE while it is staged; null for none.
     */
    @Nullable
    protected ArchiveVisitor.Listener createJreListener() {
        return null;
    }

    /**
     * Maps the paths of the bundled JRE's files; the bundle is staged as it is.
     */
    protected ArchiveVisitor.Filter createJrePathFilter(BundledJre config) throws LauncherException {
        return path -> path;
    }

    /**
     * Adds further files to the staged JRE after its files.
     */
    protected void writeContents(ArchiveWriter writer) throws LauncherException, InterruptedException, IOException {
    }

    /**
     * Sets the Java version the installer's launcher requires: the configured version if one is
     * set, otherwise the version of the bundled JRE.
     */
    protected void applyJreVersion(String version, LauncherSettings launcherSettings) {
        if (launcherSettings.getJreVersion() == null) {
            launcherSettings.setJreVersion(version);
        }
    }

    /**
     * A bundle ID, or a part of one, made of the allowed characters.
     */
    protected String toBundleIdentifier(String id) {
        return MacBundleUtil.toIdentifier(id);
    }

    public Project getProjectSettings() {
        return getProject();
    }

    /**
     * The same as getMediaConfig, under the name the layouts use.
     */
    public MediaFile getMediaDefinition() {
        return getMediaConfig();
    }

    /**
     * The JRE bundle the media file includes; null when it includes none.
     */
    @Nullable
    public BundledJre getBundledJre() {
        return getJreBundle() != null ? new BundledJre(getJreBundle().getFile()) : null;
    }

    public InstallerApplication getInstallerApplication() {
        return (InstallerApplication) getProject().getInstallerSettings().getApplication(ApplicationKind.INSTALL).getOrInstantiateBean();
    }

    /**
     * The installer runtime, "i4jruntime.jar" in the program's resource directory.
     */
    protected File getRuntimeJar() throws IOException {
        File runtime = new File(Install4JApplication.getInstance().getResourceDirectory(), "i4jruntime.jar");
        if (!runtime.isFile()) {
            throw new IOException("The installer runtime " + runtime + " is missing.");
        }
        return runtime;
    }

    /**
     * Extension JAR files for ".install4j", from the "extensions" setting, separated by the
     * path separator of the build machine.
     */
    protected ResourceTree getExtraJars() {
        ResourceTree jars = ResourceTree.create();
        for (String path : getJarConfig().getString("extensions", "").split(File.pathSeparator)) {
            if (!path.trim().isEmpty()) {
                File jar = new File(path.trim());
                jars.add(jar.getName(), jar);
            }
        }
        return jars;
    }

    /**
     * The class path of the installer: the runtime and the extension JAR files at the top of its
     * application directory.
     */
    protected List<String> getClassPath() {
        Set<String> classPath = new LinkedHashSet<>();
        classPath.add("i4jruntime.jar");
        for (File extension : getExtraJars().getFiles()) {
            classPath.add(extension.getName());
        }
        return new ArrayList<>(classPath);
    }

    /**
     * Whether the written installer is uploaded for notarization.
     */
    public boolean isNotarizable() {
        return getMediaFile() instanceof MacMediaFileConfig && ((MacMediaFileConfig) getMediaFile()).isNotarizationRequired(getBuilder())
                && MacBundleUtil.isNativeBuildAvailable(getBuilder());
    }

    public String getBundleId() {
        return "com.install4j." + MacBundleUtil.toIdentifier(getProject().getInstallerSettings().getApplicationId(true)) + ".installer";
    }

    /**
     * The entry that writes the image; notarized images are written first.
     */
    private class ImageTask implements CompilationResult.Entry, SignedArchive.Notarized {
        private final CompilationResult.Entry task;

        ImageTask(CompilationResult.Entry task) {
            this.task = task;
        }

        @Override
        public File call() throws Exception {
            getProgress().log("Writing " + getFileName(), false);
            return task.call();
        }

        @Override
        public boolean isNotarized() {
            return isNotarizable();
        }
    }
}

package com.install4j.jrebundle;

import com.install4j.JreBundle;
import com.install4j.archive.ArchiveWriter;
import com.install4j.archive.CompilationResult;
import com.install4j.archive.JreArchiver;
import com.install4j.archive.dir.DirectoryWriter;
import com.install4j.archive.tar.TarArchiveWriter;
import com.install4j.config.launcher.LauncherConfig;
import com.install4j.config.launcher.LauncherVariant;
import com.install4j.config.media.InstallerMedia;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.jrebundle.build.LauncherEntries;
import com.install4j.jrebundle.script.ScriptBuilder;
import com.install4j.media.components.ComponentsBuilder;
import com.install4j.media.components.MediaComponent;
import com.install4j.unixinstall.UnixInstallerBase;
import com.melmedor.errors.CompileException;
import com.melmedor.errors.LauncherException;
import com.welneria.internal.util.ProgressRange;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Builds an installer: an executable that carries the installation and unpacks it on the target
 * machine. Build collects the installation tree with the generated launchers; the returned entry
 * writes the installer. The installer JAR holds the description of the installation that the
 * installer leaves in ".install4j".
 */
public abstract class InstallerBuilder extends UnixInstallerBase {
    private static final String META_DIR = ".install4j";

    /**
     * Digests of the written installer, when the build writes checksums.
     */
    protected final MessageDigest primaryDigest = newDigest("MD5");
    protected final MessageDigest secondaryDigest = newDigest("SHA-256");
    protected LauncherEntries launcherEntries;
    private final List<String> extraFiles = new ArrayList<>();
    private ProgressRange progress;
    private File installerJar;

    protected InstallerBuilder(InstallerMedia mediaFile, JarConfig jarConfig) {
        super(mediaFile, jarConfig);
    }

    private static MessageDigest newDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    protected abstract ScriptBuilder createScriptBuilder() throws CompileException;

    /**
     * Generates a launcher and adds it to the installation tree; the names of further files it
     * adds go into extraFiles. replacements holds values the launcher may refer to.
     */
    protected abstract void generateLauncher(LauncherVariant variant, ProgressRange progress, List<String> extraFiles, Map<String, String> replacements) throws CompileException, InterruptedException;

    /**
     * Writes the installer for the installation tree. The top-level entries named in
     * ignoredEntries are stored outside its compressed part.
     */
    protected abstract File buildArchive(ProgressRange progress, MediaComponent allFiles, Set<String> ignoredEntries) throws InterruptedException, IOException, CompileException;

    protected abstract void initEntries(List<LauncherVariant> variants) throws IOException, CompileException;

    /**
     * Adds files the installer needs to the ".install4j" directory.
     */
    protected abstract void addExtraFiles(MediaComponent files) throws IOException;

    /**
     * The name of the installer's executable.
     */
    @NotNull
    public abstract String getInstallerName();

    /**
     * The text of the installer's script, for the installer variant; see ScriptBuilder.
     */
    public String createInstallerScript(LauncherVariant installer, long tarSize, long appendedSize) throws IOException, CompileException {
        return createScriptBuilder().build(installer, tarSize, appendedSize);
    }

    /**
     * A writer for the installation the installer carries: a gzipped tar.
     */
    @Override
    protected ArchiveWriter createArchiveWriter(OutputStream outStream, ProgressRange progressRange) throws IOException {
        return new TarArchiveWriter(new GZIPOutputStream(new BufferedOutputStream(outStream)), progressRange, getJarConfig(), getBuildLog(), isPosixMode());
    }

    public InstallerMedia getInstallerConfig() {
        return (InstallerMedia) getMediaFile();
    }

    /**
     * The directory the installer is written to before it is moved to the media directory.
     */
    public File getOutputDirectory() {
        return getTempDir();
    }

    /**
     * The class the installer runs after unpacking, from the "installerMainClass" extension
     * setting; "" for an installer that only unpacks.
     */
    public String getMainClass() {
        return getJarConfig().getString("installerMainClass", "");
    }

    /**
     * Whether Pack200 compresses JAR files of the installer: the installer JAR itself (false) or
     * the entries stored outside the compressed part (true). Follows the project's Pack200
     * setting.
     */
    protected boolean isEnabled(boolean ignoredEntries) {
        return getProject().getInstallerSettings().isPack200();
    }

    /**
     * A new launcher config for the installer's own launcher, named like the installer.
     */
    protected com.melmedor.launcher.LauncherConfig createLauncherConfig() throws IOException {
        com.melmedor.launcher.LauncherConfig config = new com.melmedor.launcher.LauncherConfig(getProject());
        config.getExecutable().setName(getInstallerName());
        return config;
    }

    @Override
    public CompilationResult.Entry build(File outputDir, Set<String> reservedNames, ProgressRange progress) throws LauncherException, IOException, InterruptedException {
        String fileName = getFileName();
        if (!reservedNames.add(fileName)) {
            throw new LauncherException("Two media files of this build are named " + fileName + ".");
        }
        this.progress = progress;
        List<LauncherVariant> variants = new ArrayList<>();
        for (LauncherConfig launcher : getProject().getLaunchersConfig().getItems()) {
            if (!launcher.isDisabled()) {
                variants.add(new LauncherVariant(getProject(), launcher));
            }
        }
        initEntries(variants);
        getBuildLog().log("Collecting the files of the installation", false);
        MediaComponent metaDir = getRootEntry().getDirectory(META_DIR);
        new ComponentsBuilder(false, false, this, this, getBuilder().getOptions())
                .build(metaDir, getProject().getDistributionFiles(), Collections.emptyList(), Collections.emptyList(), null);
        Map<String, String> replacements = new LinkedHashMap<>();
        replacements.put("installDirectory", getInstallDirectory());
        for (LauncherVariant variant : variants) {
            getBuilder().checkCancelled();
            generateLauncher(variant, progress, extraFiles, replacements);
        }
        addExtraFiles(metaDir);
        JreBundle jreBundle = getJreBundle();
        if (jreBundle != null) {
            File jreDir = new File(getTempDir(), "jre");
            DirectoryWriter writer = new DirectoryWriter(jreDir, new ProgressRange(0f, 1f), getJarConfig(), getBuildLog());
            JreArchiver.archive(writer, jreBundle.getFile(), "", new File(getTempDir(), "jre_temp"), '/', new ProgressRange(0f, 1f), getBuildLog(), getJarConfig(), null, null, 0644);
            writer.finish();
            getRootEntry().addDirectoryContents("jre", jreDir, 0644);
        }
        if (getJarConfig().getBoolean("firstRun", true)) {
            metaDir.addFile("build.uuid", getBuilder().getBuildUuidFile());
        }
        return createResult(this);
    }

    /**
     * The entry that writes the installer of context, which is this builder.
     */
    protected CompilationResult.Entry createResult(BuildContext context) throws CompileException {
        return () -> {
            context.getProgressCallback().log("Writing " + getFileName(), false);
            return buildArchive(progress, getRootEntry(), Collections.emptySet());
        };
    }

    /**
     * The JAR that describes the installation: "installer.properties" with the application, the
     * default installation directory, the launchers and the files generated for them.
     */
    public File getInstallerJar() throws IOException {
        if (installerJar == null) {
            Properties properties = new Properties();
            properties.setProperty("applicationId", getProject().getInstallerSettings().getApplicationId(true));
            properties.setProperty("name", getProject().getInstallerSettings().getFullName(true));
            properties.setProperty("version", getProject().getInstallerSettings().getVersion(true));
            properties.setProperty("installDirectory", getInstallDirectory());
            properties.setProperty("launchers", String.join("\n", launcherEntries.describe()));
            properties.setProperty("extraFiles", String.join("\n", extraFiles));
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
            if (!getMainClass().isEmpty()) {
                manifest.getMainAttributes().putValue("Main-Class", getMainClass());
            }
            File jar = new File(getOutputDirectory(), "i4jinst.jar");
            try (OutputStream out = new FileOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out, manifest)) {
                jarOut.putNextEntry(new JarEntry("installer.properties"));
                properties.store(jarOut, getInstallerName());
                jarOut.closeEntry();
            }
            installerJar = jar;
        }
        return installerJar;
    }
}

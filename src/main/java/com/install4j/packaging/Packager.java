package com.install4j.packaging;

import com.install4j.JreBundle;
import com.install4j.archive.ArchiveWriter;
import com.install4j.archive.CompilationResult;
import com.install4j.archive.FileEntry;
import com.install4j.archive.JreArchiver;
import com.install4j.config.launcher.LauncherConfig;
import com.install4j.config.launcher.LauncherVariant;
import com.install4j.config.media.MediaFile;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.install4j.jrebundle.JarConfig;
import com.install4j.jrebundle.build.LauncherIcons;
import com.install4j.jrebundle.build.LauncherUtil;
import com.install4j.jrebundle.build.VmOptionsWriter;
import com.install4j.media.components.ComponentSetImpl;
import com.install4j.media.components.ComponentsBuilder;
import com.install4j.media.components.MediaComponent;
import com.install4j.media.components.PathUtil;
import com.install4j.unixinstall.UnixLauncherGenerator;
import com.melmedor.ProgressCallback;
import com.melmedor.errors.LauncherException;
import com.welneria.internal.util.ProgressRange;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;

/**
 * Builds a Unix package or archive that holds the installation as it is installed: the project's
 * files, the generated launchers and, in ".install4j", what belongs to the launchers. All entries
 * are placed below the archive root; subclasses choose the archive format and add install
 * scripts.
 */
public abstract class Packager extends BuildContext implements ComponentsBuilder.LauncherSink {
    private static final String META_DIR = ".install4j";

    private final JarConfig variables;
    private final MediaComponent rootEntry = MediaComponent.createRoot();
    private ArchiveWriter archiveWriter;

    protected Packager(MediaFile mediaFile, MediaFileBuilder builder) {
        super(mediaFile, builder);
        variables = new JarConfig(builder);
    }

    protected abstract ArchiveWriter createArchiveWriter(OutputStream outStream, ProgressRange progressRange) throws IOException;

    /**
     * The platform as sys.platform reports it, e.g. "unix".
     */
    public abstract String getPlatformName();

    @Override
    public String getPlatformDescriptor() {
        return getPlatformName();
    }

    /**
     * The build's extension settings, which are also the archive writers' build.
     */
    public JarConfig getVariables() {
        return variables;
    }

    public ProgressCallback getLogger() {
        return getProgressCallback();
    }

    /**
     * Whether tar archives use POSIX extensions for long names and large files, which old tar
     * programs do not read; with the "posixTar" extension setting. Otherwise GNU extensions are
     * used.
     */
    protected boolean isPosixMode() {
        return variables.getBoolean("posixTar", false);
    }

    protected ArchiveWriter getArchiveWriter() {
        return archiveWriter;
    }

    /**
     * The installation tree of the media file.
     */
    public MediaComponent getRootEntry() {
        return rootEntry;
    }

    /**
     * The installation directory of the media file, e.g. "/opt/myapp".
     */
    protected String getInstallDirectory() {
        return getMediaFile().getInstallDir(true);
    }

    /**
     * The directory inside the archive that holds the installation: the installation directory
     * without its leading '/', e.g. "opt/myapp".
     */
    protected String getArchiveRoot() {
        String root = getInstallDirectory().replace('\\', '/');
        while (root.startsWith("/")) {
            root = root.substring(1);
        }
        while (root.endsWith("/")) {
            root = root.substring(0, root.length() - 1);
        }
        return root;
    }

    /**
     * The archive path of a path relative to the installation directory.
     */
    protected String toArchivePath(String relativePath) {
        String root = getArchiveRoot();
        return root.isEmpty() ? relativePath : root + "/" + relativePath;
    }

    /**
     * Quotes text for use inside double quotes in a shell script.
     */
    protected static String escapeForShell(String text) {
        StringBuilder sb = new StringBuilder();
        for (char ch : text.toCharArray()) {
            if (ch == '"' || ch == '\\' || ch == '$' || ch == '`') {
                sb.append('\\');
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Lays the installation out in the archive writer; the returned entry writes the archive.
     */
    @Override
    public CompilationResult.Entry build(File outputDir, Set<String> reservedNames, ProgressRange progress) throws LauncherException, IOException, InterruptedException {
        String fileName = getFileName();
        if (!reservedNames.add(fileName)) {
            throw new LauncherException("Two media files of this build are named " + fileName + ".");
        }
        getProgressCallback().log("Collecting the files of the installation", false);
        File mediaFile = new File(getTempDir(), fileName);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(mediaFile));
        try {
            archiveWriter = createArchiveWriter(out, progress);
            archiveWriter.setTimestamp(variables.getStartTime());
            writeFiles();
        } catch (IOException | LauncherException | InterruptedException | RuntimeException e) {
            out.close();
            throw e;
        }
        return () -> {
            getProgressCallback().log("Writing " + fileName, false);
            writeOutputs();
            return mediaFile;
        };
    }

    /**
     * Fills the installation tree and adds it to the archive writer, below the archive root.
     */
    protected void writeFiles() throws LauncherException, IOException, InterruptedException {
        MediaComponent metaDir = rootEntry.getDirectory(META_DIR);
        new ComponentsBuilder(true, false, this, this, getBuilder().getOptions())
                .build(metaDir, getProject().getDistributionFiles(), getProject().getLaunchersConfig().getItems(), Collections.emptyList(), null);
        if (variables.getBoolean("firstRun", true)) {
            metaDir.addFile("build.uuid", getBuilder().getBuildUuidFile());
        }
        String root = getArchiveRoot();
        if (!root.isEmpty()) {
            archiveWriter.addEntry(new FileEntry(root + "/", ComponentSetImpl.DIRECTORY_MODE, getTempDir()));
        }
        PathUtil.addComponent(archiveWriter, rootEntry, root.isEmpty() ? "" : root + "/", false, new ComponentSetImpl(rootEntry, null, null),
                variables, '/', getTempDir(), null);
        JreBundle jreBundle = getJreBundle();
        if (jreBundle != null) {
            File jreTempDir = new File(getTempDir(), "jre_temp");
            jreTempDir.mkdirs();
            JreArchiver.archive(archiveWriter, jreBundle.getFile(), toArchivePath("jre/"), jreTempDir, '/', new ProgressRange(0f, 1f), getLogger(), variables, null, null, 0644);
        }
    }

    /**
     * Adds a file to the ".install4j" directory of the installation.
     */
    protected void addFile(File file, int mode) throws IOException, InterruptedException {
        archiveWriter.addEntry(new FileEntry(toArchivePath(META_DIR + "/" + file.getName()), mode, file));
    }

    /**
     * Writes the archive.
     */
    protected void writeOutputs() throws IOException, LauncherException, InterruptedException {
        archiveWriter.finish();
    }

    @Override
    public void addLauncher(LauncherConfig launcher, MediaComponent root) throws IOException, LauncherException, InterruptedException {
        addLauncher(new LauncherVariant(getProject(), launcher), root);
    }

    /**
     * Generates the launcher and adds it at its path, its resources and icon in ".install4j" and
     * its VM options file beside it.
     */
    protected void addLauncher(LauncherVariant variant, MediaComponent root) throws IOException, LauncherException, InterruptedException {
        getProgressCallback().log("Generating launcher " + variant.getName(true), true);
        String relativePath = LauncherUtil.getRelativeLauncherPath(variant, null);
        File launcherFile = new UnixLauncherGenerator(variant, this).generate(getDirectory());
        root.addLauncherFile(relativePath, launcherFile, true);
        MediaComponent metaDir = root.getDirectory(META_DIR);
        LauncherUtil.collectResources(variant, false, (targetPath, file) -> metaDir.addFile(targetPath, file));
        File icon = LauncherIcons.getPngIcon(variant);
        if (icon != null) {
            metaDir.addFile(variant.getLauncherConfig().getExecutable().getName(true) + ".png", icon);
        }
        new VmOptionsWriter(this).write(root, variant, relativePath + ".vmoptions", false);
    }
}

package com.install4j.media;

import com.install4j.Install4JApplication;
import com.install4j.JreBundle;
import com.install4j.JreSettings;
import com.install4j.archive.ArchiveVisitor;
import com.install4j.archive.CompilationResult;
import com.install4j.archive.FileEntry;
import com.install4j.archive.zip.ZipMediaWriter;
import com.install4j.config.Project;
import com.install4j.config.component.SelectableComponent;
import com.install4j.config.files.DistributionFiles;
import com.install4j.config.launcher.LauncherConfig;
import com.install4j.config.media.InstallerMedia;
import com.install4j.config.media.MediaFile;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.jdkdownload.BuildOptions;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.install4j.jrebundle.JarConfig;
import com.install4j.media.components.ComponentsBuilder;
import com.install4j.media.components.DownloadSets;
import com.install4j.media.components.MediaComponent;
import com.melmedor.ArchiveListener;
import com.melmedor.errors.JdkLookupException;
import com.welneria.internal.util.ProgressRange;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.jetbrains.annotations.Nullable;

/**
 * The build of one media file that lays the installation out itself: its installation tree, the
 * sets of components that are downloaded separately, the JRE and the runtime. Subclasses choose
 * the layout and the platform's launchers. The build context must be set before build is called.
 */
public abstract class BaseMediaBuilder implements ComponentsBuilder.LauncherSink {
    private static final String META_DIR = ".install4j";

    protected final DownloadSets downloadSets = new DownloadSets();
    /**
     * Digests of the written media file: MD5, and SHA-256 as the additional one.
     */
    protected final MessageDigest mediaDigest = newDigest("MD5");
    protected final MessageDigest additionalDigest = newDigest("SHA-256");
    /**
     * Files for ".install4j" besides the runtime; null for none.
     */
    @Nullable
    protected AdditionalFiles additionalFiles;

    private final MediaFile settings;
    private final Compiler compiler;
    private final MediaComponent rootEntry = MediaComponent.createRoot();
    private BuildContext buildContext;

    protected BaseMediaBuilder(MediaFile settings, Compiler compiler) {
        this.settings = settings;
        this.compiler = compiler;
        rootEntry.getDirectory(META_DIR);
    }

    private static MessageDigest newDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lays the media file out; the returned entry writes it.
     *
     * @param fixedComponentIds the IDs of the components that media files of this build contain;
     *                          this media file adds its own
     */
    public abstract CompilationResult.Entry build(File mediaDir, Set<String> fixedComponentIds, ProgressRange progress) throws JdkLookupException, InterruptedException, IOException;

    /**
     * Whether the media file is built at all.
     */
    protected abstract boolean isEnabled();

    /**
     * The name of the media file with the extension of its format.
     */
    protected abstract String getMediaFileName();

    /**
     * The platform of the media file's launchers, e.g. "windows" or "macos".
     */
    protected abstract String getPlatform();

    /**
     * The ".install4j" directory entry of the installation tree.
     */
    public abstract MediaComponent getInstallDirEntry();

    /**
     * An ID that lets installers of the same application share downloaded resources; "" for
     * none.
     */
    protected abstract String getSharingId(boolean needsResourceCredentialSharing);

    /**
     * Reads which components the media file updates in an existing installation: their IDs and
     * the paths of files that the update removes, by path.
     */
    protected abstract void collectUpdateConfig(ProgressRange progress, List<String> updateConfigIds, Map<String, String> removals) throws IOException, InterruptedException;

    /**
     * Applies what collectUpdateConfig read to the installation tree.
     */
    protected abstract void applyUpdateConfig(List<String> updateConfigIds, Map<String, String> removals) throws IOException;

    public void setBuildContext(BuildContext buildContext) {
        this.buildContext = buildContext;
    }

    public BuildContext getBuildContext() {
        return buildContext;
    }

    public MediaFile getSettings() {
        return settings;
    }

    public Project getProject() {
        return buildContext.getProject();
    }

    /**
     * The build's extension settings, which are also the archive writers' build.
     */
    public JarConfig getBuildSettings() {
        return new JarConfig((MediaFileBuilder) compiler);
    }

    public BuildOptions getBuildOptions() {
        return ((MediaFileBuilder) compiler).getOptions();
    }

    /**
     * The build log of this media file.
     */
    public ArchiveListener getListener() {
        return ArchiveListener.of(buildContext.getProgressCallback());
    }

    /**
     * The directory the media file is written to before it is moved to the media directory.
     */
    public File getOutputDir() {
        return buildContext.getTempDir();
    }

    public MediaComponent getRootEntry() {
        return rootEntry;
    }

    /**
     * The project's launchers that are not disabled.
     */
    public List<LauncherConfig> getLaunchers() {
        List<LauncherConfig> launchers = new ArrayList<>();
        for (LauncherConfig launcher : getProject().getLaunchersConfig().getItems()) {
            if (!launcher.isDisabled()) {
                launchers.add(launcher);
            }
        }
        return launchers;
    }

    public DistributionFiles getFileSets() {
        return getProject().getDistributionFiles();
    }

    /**
     * Extension JAR files for ".install4j", listed in the "extensions" extension setting and
     * separated by the path separator of the build machine.
     */
    public List<File> getExtensions() {
        List<File> extensions = new ArrayList<>();
        for (String path : getBuildSettings().getString("extensions", "").split(File.pathSeparator)) {
            if (!path.trim().isEmpty()) {
                extensions.add(new File(path.trim()));
            }
        }
        return extensions;
    }

    /**
     * Checks that the installer runtime is present.
     */
    protected void prepareRuntime() throws IOException {
        File runtime = getRuntimeJar();
        if (!runtime.isFile()) {
            throw new IOException("The installer runtime " + runtime + " is missing.");
        }
    }

    /**
     * The installer runtime, "i4jruntime.jar" in the resource directory of the program.
     */
    protected File getRuntimeJar() {
        return new File(Install4JApplication.getInstance().getResourceDirectory(), "i4jruntime.jar");
    }

    /**
     * The JRE the media file bundles; null if it bundles none.
     */
    @Nullable
    protected JreSettings getJreSettings() {
        JreBundle bundle = buildContext.getJreBundle();
        return bundle != null ? new JreSettings(bundle.getFile()) : null;
    }

    protected void prepareJre(JreSettings jreSettings) throws IOException {
        if (!jreSettings.getDirectory().exists()) {
            throw new IOException("The JRE " + jreSettings.getDirectory() + " does not exist.");
        }
    }

    /**
     * Logs every JRE entry in the verbose log.
     */
    protected ArchiveVisitor.Listener getJreListener(JreSettings jreSettings) {
        ArchiveListener listener = getListener();
        return new ArchiveVisitor.Listener() {
            @Override
            public boolean accepts(String name) {
                return true;
            }

            @Override
            public void visit(String path, @Nullable File file, @Nullable String linkTarget) {
                listener.verbose("Adding JRE file " + path);
            }
        };
    }

    /**
     * Leaves out the parts of a JDK that a bundled runtime does not need: the sources and the
     * manual pages.
     */
    protected ArchiveVisitor.Filter getJreFilter() {
        return path -> path.equals("lib/src.zip") || path.equals("man") || path.startsWith("man/") ? null : path;
    }

    /**
     * Leaves out the files of the installation tree that match one of the glob patterns in the
     * "excludedFiles" extension setting, separated by commas; null when none is set.
     */
    @Nullable
    protected ArchiveVisitor.Filter getFileFilter() {
        String patterns = getBuildSettings().getString("excludedFiles", "");
        if (patterns.trim().isEmpty()) {
            return null;
        }
        List<PathMatcher> matchers = new ArrayList<>();
        for (String pattern : patterns.split(",")) {
            matchers.add(FileSystems.getDefault().getPathMatcher("glob:" + pattern.trim()));
        }
        return path -> {
            for (PathMatcher matcher : matchers) {
                if (matcher.matches(Paths.get(path))) {
                    return null;
                }
            }
            return path;
        };
    }

    /**
     * Adds the IDs of the components this media file contains to fixedComponentIds. With content
     * files, only the components that are not downloaded separately count.
     */
    protected void registerFixedComponents(Set<String> fixedComponentIds, boolean createContentFiles) {
        for (String id : getProject().getComponentRegistry().getComponentIds()) {
            if (!createContentFiles || !(getProject().getComponentRegistry().getComponent(id) instanceof SelectableComponent)
                    || !((SelectableComponent) getProject().getComponentRegistry().getComponent(id)).isDownloadable()) {
                fixedComponentIds.add(id);
            }
        }
    }

    /**
     * Whether data is compressed twice, with LZMA after the archive format's own compression,
     * which takes about twice as long.
     */
    protected boolean isTwoPassCompression() {
        return getProject().getInstallerSettings().isUseLzma();
    }

    /**
     * The prefix of the files that hold the separately downloaded component sets.
     */
    protected String getContentFilePrefix() {
        String name = getMediaFileName();
        int dot = name.indexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The directory beside the media file that holds the separately downloaded component sets.
     */
    protected String getContentDirName() {
        return getContentFilePrefix() + "_content";
    }

    /**
     * Writes one set of separately downloaded components as a zip file into the content
     * directory and records it in properties as "set.N.ids" and "set.N.file".
     *
     * @param done     the share of progress done before this set
     * @param total    the total size of all sets
     * @param skipped  the paths already written by earlier sets, which are not written again
     * @param writer   unused by zip content files; null
     * @return the share of progress done after this set
     */
    protected float writeComponentSet(ProgressRange progress, @Nullable Object writer, Set<String> skipped, Properties properties, String prefix, int setIdx,
                                      long total, float done, Set<Integer> componentIds) throws IOException, InterruptedException {
        File contentDir = new File(getOutputDir(), getContentDirName());
        if (!contentDir.isDirectory() && !contentDir.mkdirs()) {
            throw new IOException("The directory " + contentDir + " cannot be created.");
        }
        String fileName = prefix + "_" + setIdx + ".zip";
        long size = downloadSets.getSize(componentIds);
        float next = total > 0 ? done + (float) size / total : 1f;
        ZipMediaWriter zip = new ZipMediaWriter(new File(contentDir, fileName), ZipArchiveOutputStream.DEFLATED, 9, getBuildSettings(), getListener(), new ProgressRange(done, next, progress));
        for (MediaComponent file : downloadSets.getFiles(componentIds)) {
            if (skipped.add(file.getPath())) {
                zip.addEntry(new FileEntry(file.getPath(), file.getMode(), file.getFile()));
            }
        }
        zip.finish();
        List<String> ids = new ArrayList<>();
        for (Integer id : componentIds) {
            ids.add(String.valueOf(id));
        }
        properties.setProperty("set." + setIdx + ".ids", String.join(",", ids));
        properties.setProperty("set." + setIdx + ".file", fileName);
        return next;
    }

    /**
     * Whether the project has components the user can choose from.
     */
    public boolean hasOptionalComponents() {
        for (Object component : getProject().getComponentRegistry().getComponents()) {
            if (component instanceof SelectableComponent) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the media file can install the component; a downloadable component needs a
     * download URL.
     */
    public boolean includesComponent(SelectableComponent selectableComponent) {
        return !selectableComponent.isDownloadable()
                || settings instanceof InstallerMedia && !((InstallerMedia) settings).getDownloadUrl(true).isEmpty();
    }

    /**
     * Files for ".install4j".
     */
    public static class AdditionalFiles {
        private final List<File> files = new ArrayList<>();

        public void add(File file) {
            files.add(file);
        }

        public Collection<File> getFiles() {
            return Collections.unmodifiableList(files);
        }
    }
}

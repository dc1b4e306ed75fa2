/*
 * Lays out the contents of an installer media archive and returns a ContentTask that finishes
 * writing it. build first collects the update configuration in the first 5% of progress.
 * buildArchive then opens the output file behind one or two DigestOutputStreams, lets the subclass
 * create the archive writer, and adds entries in a fixed order: the root directory chain, the
 * .install4j directory, launcher components with platform entries and the runtime jar, additional
 * files, the build UUID, external components and the JRE. Only ContentTask.call optionally writes
 * stats.properties, runs beforeWrite and calls finish, so the archive writer and component set
 * stay in fields between the two phases.
 */
package com.install4j.media;

import com.welneria.internal.util.ProgressRange;
import com.melmedor.ArchiveListener;
import com.melmedor.errors.JdkLookupException;
import com.melmedor.errors.LauncherException;
import com.install4j.JreSettings;
import com.install4j.archive.BaseArchiveWriter;
import com.install4j.archive.CompilationResult;
import com.install4j.archive.FileEntry;
import com.install4j.archive.JreArchiver;
import com.install4j.config.component.ComponentDefinition;
import com.install4j.config.component.SelectableComponent;
import com.install4j.config.launcher.LauncherConfig;
import com.install4j.config.media.InstallerMedia;
import com.install4j.config.media.MediaFile;
import com.install4j.jdkdownload.launcher.Messages;
import com.install4j.media.components.ComponentSet;
import com.install4j.media.components.ComponentSetImpl;
import com.install4j.media.components.ComponentsBuilder;
import com.install4j.media.components.LauncherFiles;
import com.install4j.media.components.MediaComponent;
import com.install4j.media.components.PathUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Subclasses supply the concrete archive format and the platform-specific entries; the separator
 * character decides how archive paths are split.
 */
public abstract class MediaFileBuilder extends BaseMediaBuilder {
    /**
     * Kept relative and with a trailing slash, so resolvePath can append file names directly.
     */
    private static final String INSTALL_DIR = ".install4j/";

    /**
     * Set by buildArchive and used afterwards by ContentTask; it is null before build has run.
     */
    private BaseArchiveWriter archiveWriter;
    private char separator;
    private String separatorString;
    private ComponentSet componentSet = null;

    /**
     * The separator is also kept as a string for the endsWith check in getRootPrefix.
     */
    protected MediaFileBuilder(MediaFile mediaConfig, Compiler compiler, char separator) {
        super(mediaConfig, compiler);
        this.separator = separator;
        this.separatorString = Character.toString(separator);
    }

    /**
     * Called once per build with the already digest-wrapped output stream; the returned writer
     * owns that stream from then on.
     */
    protected abstract BaseArchiveWriter createArchive(OutputStream outputStream, ProgressRange progress) throws IOException, JdkLookupException;

    /**
     * Called only when launchers exist, after the components builder has run.
     */
    protected abstract void addPlatformEntries() throws JdkLookupException, IOException, InterruptedException;

    protected BaseArchiveWriter getArchive() {
        return archiveWriter;
    }

    /**
     * Hook run just before finish(), after any stats.properties entry has been added.
     */
    protected void beforeWrite() throws IOException, JdkLookupException, InterruptedException {
    }

    /**
     * Appends the separator unless the install dir already ends with it. With '/' as the
     * separator, "myapp" becomes "myapp/" while "myapp/" is left unchanged.
     */
    protected String getRootPrefix() {
        return getInstallerConfig().getInstallDir(true) + (getInstallerConfig().getInstallDir(true).endsWith(separatorString) ? "" : separatorString);
    }

    /**
     * Splits the caller's progress so that update configuration takes 0–5% and archive building
     * takes 5–100%. The removals map and id list are filled by the first step and consumed by the
     * second.
     */
    @Override
    public CompilationResult.Entry build(File mediaDir, Set<String> fixedComponentIds, ProgressRange progress) throws JdkLookupException, InterruptedException, IOException {
        Map<String, String> removals = new HashMap<String, String>();
        List<String> updateConfigIds = new ArrayList<String>();
        collectUpdateConfig(new ProgressRange(0f, 0.05f, progress), updateConfigIds, removals);
        return buildArchive(new ProgressRange(0.05f, 1f, progress), updateConfigIds, fixedComponentIds, removals);
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    protected boolean useExecutableMode() {
        return false;
    }

    public InstallerMedia getInstallerConfig() {
        return (InstallerMedia) super.getSettings();
    }

    /**
     * Converts string ids to integers. With selectableOnly set, only selectable components marked
     * downloadable are kept; ids that are not numeric are printed and dropped.
     */
    private Set<Integer> toComponentIds(Collection<String> ids, boolean selectableOnly) {
        Set<Integer> result = new HashSet<Integer>();
        for (String id : ids) {
            ComponentDefinition componentById = getProject().getComponentRegistry().getComponent(id);
            if (selectableOnly && (!(componentById instanceof SelectableComponent) || !((SelectableComponent)componentById).isDownloadable()))
                continue;
            try {
                result.add(Integer.parseInt(id));
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Adds all entries to the archive writer but does not finish it. The returned ContentTask must
     * be called to write the archive. Both listener indents are undone in the finally blocks, even
     * when an exception is thrown.
     */
    private ContentTask buildArchive(ProgressRange progress, List<String> updateConfigIds, Set<String> fixedComponentNames, Map<String, String> removals) throws JdkLookupException, IOException, InterruptedException {
        ArchiveListener listener = getListener();
        listener.info("Creating media file: ");
        listener.indent("  ");
        try {
            File file;

            file = new File(getOutputDir(), getMediaFileName());

            // Selected ids come from the installer config; optional ids are the downloadable
            // components that are not excluded.
            Set<Integer> selectedComponentIds = toComponentIds(getInstallerConfig().getSelectedComponentIds(), false);
            Set<Integer> optionalComponentIds = toComponentIds(getOptionalComponentNames(), true);
            // After these two steps the optional set holds only downloadable ids that were not
            // already selected, and the selected set is the union of both.
            optionalComponentIds.removeAll(selectedComponentIds);
            selectedComponentIds.addAll(optionalComponentIds);

            // Update configuration is applied only when at least one component id is selected.
            if (!selectedComponentIds.isEmpty()) {
                applyUpdateConfig(updateConfigIds, removals);
            }

            // Needs the final selected set, because directory modes and membership are looked up
            // through it for the rest of the build.
            componentSet = new ComponentSetImpl(getRootEntry(), downloadSets, selectedComponentIds);

            listener.verbose("Creating archive " + Messages.path(file.getPath()));
            // Every byte the archive writes passes through mediaDigest, but that digest only
            // updates when digesting is enabled in the build settings.
            DigestOutputStream outputStream = new DigestOutputStream(new BufferedOutputStream(new FileOutputStream(file)), mediaDigest);
            outputStream.on(getBuildSettings().isDigestEnabled());

            // The optional second digest wraps the first, so both see the same bytes.
            if (getBuildSettings().isSecondaryDigestEnabled()) {
                outputStream = new DigestOutputStream(outputStream, additionalDigest);
            }

            // With a JRE the writer reports over the full range; otherwise its progress starts at
            // 20%.
            ProgressRange writeComponentsProgress = subProgress(progress);
            archiveWriter = createArchive(outputStream, writeComponentsProgress);
            archiveWriter.configure(getBuildSettings().getArchiveSettings());

            listener.indent("  ");
            try {
                String prefix = getRootPrefix();
                // Adds one entry per parent directory of the prefix, excluding a separator at
                // index 0 and the trailing separator. For "app/dir/" with '/', this adds "app" and
                // then "app/dir/". For "/opt/app/" in executable mode the search starts after
                // index 0, so "/opt" is added; in the other mode the first hit is at index 0 and
                // the loop adds nothing.
                int startIdx = useExecutableMode() ? 0 : -1;
                // add an entry for every parent directory of the root prefix
                for (int sepIdx = prefix.indexOf(separator, startIdx + 1); sepIdx > 0 && sepIdx < prefix.length() - 1; sepIdx = prefix.indexOf(separator, sepIdx + 1)) {
                    archiveWriter.addEntry(new FileEntry(prefix.substring(0, sepIdx), useExecutableMode() ? 0755 : componentSet.getDirectoryMode(getRootEntry()), getOutputDir()));
                }
                archiveWriter.addEntry(new FileEntry(prefix, componentSet.getDirectoryMode(getRootEntry()), getOutputDir()));

                // The firstRun setting defaults to true, so a build UUID file is added unless it
                // is switched off.
                boolean addBuildUuid = getBuildSettings().getBoolean("firstRun", true);
                boolean hasComponents = getLaunchers().size() > 0;
                // The .install4j directory is created when either launchers or the build UUID will
                // be placed inside it.
                if (hasComponents || addBuildUuid) {
                    archiveWriter.addEntry(new FileEntry(resolvePath(INSTALL_DIR), componentSet.getDirectoryMode(getRootEntry()), getOutputDir()));
                }

                // Launcher components, platform entries and the runtime jar are only added when at
                // least one launcher is configured.
                if (hasComponents) {
                    ComponentsBuilder componentsBuilder = new ComponentsBuilder(true, false, getBuildContext(), this, getBuildOptions());
                    try {
                        componentsBuilder.build(getInstallDirEntry(), getFileSets(), getLaunchers(), getExtensions(), createOptions());
                    } catch (LauncherException e) {
                        // Launcher failures are rethrown as IOException, keeping the original as
                        // the cause.
                        throw new IOException(e.getMessage(), e);
                    }
                    addPlatformEntries();

                    prepareRuntime();
                    File i4jruntime = getRuntimeJar();
                    archiveWriter.addEntry(new FileEntry(resolvePath(INSTALL_DIR + "i4jruntime.jar"), ComponentSetImpl.FILE_MODE, i4jruntime));
                }

                // A null additionalFiles is treated as no files; each one lands in .install4j
                // under its own file name.
                Collection<File> files = additionalFiles == null ? Collections.<File>emptyList() : additionalFiles.getFiles();
                for (File additionalFile : files) {
                    archiveWriter.addEntry(new FileEntry(resolvePath(INSTALL_DIR + additionalFile.getName()), ComponentSetImpl.FILE_MODE, additionalFile));
                }

                if (addBuildUuid) {
                    archiveWriter.addEntry(new FileEntry(resolvePath(INSTALL_DIR + "build.uuid"), ComponentSetImpl.FILE_MODE, getBuildSettings().getBuildUuidFile()));
                }

                addExternalComponents();

                // Marks 10% of the archive range as reached before the JRE is added in the 10–20%
                // slice.
                listener.setProgress(null, progress.scale(0.1f));

                addJre(new ProgressRange(0.1f, 0.2f, progress));

                // Content files are produced only when there are optional components and a
                // non-empty download URL.
                boolean createContentFiles = !optionalComponentIds.isEmpty() && !getInstallerConfig().getDownloadUrl(true).isEmpty();

                registerFixedComponents(fixedComponentNames, createContentFiles);

                // The optional id set is handed to the task, which uses it to choose the download
                // sets written to stats.properties.
                return new ContentTask(createContentFiles, writeComponentsProgress, optionalComponentIds, file);
            } finally {
                listener.unindent();
            }
        } finally {
            listener.unindent();
        }
    }

    protected ComponentsBuilder.Result createOptions() throws IOException, JdkLookupException {
        return null;
    }

    /**
     * Returns the registry's component ids with the installer's excluded ids removed through
     * removeAll on that list.
     */
    private List<String> getOptionalComponentNames() {
        List<String> optionalComponentNames = getProject().getComponentRegistry().getComponentIds();
        optionalComponentNames.removeAll(getInstallerConfig().getExcludedComponentIds());
        return optionalComponentNames;
    }

    /**
     * Splits progress by weight. For example, 300 download bytes with two-pass compression count
     * as 600; with 700 uncompressed bytes, f is 600/1300 ≈ 0.46. Indexing then takes 0–0.46 and
     * the returned range for writing content is 0.46–1.
     */
    private ProgressRange writeComponentsProperties(ProgressRange progress, long uncompressedSize, Set<Integer> optionalComponentIds, File propertiesFile) throws IOException, InterruptedException, JdkLookupException {
        Properties properties;

        ArchiveListener listener = getListener();
        listener.info("Creating downloadable components");

        long totalDownloadSize = 0;
        // Only download sets whose ids are all optional are counted, the same rule the writing
        // loop below uses.
        for (Set<Integer> downloadSet : downloadSets.getSets()) {
            if (optionalComponentIds.containsAll(downloadSet)) {
                totalDownloadSize += downloadSets.getSize(downloadSet);
            }
        }

        ProgressRange writeContentProgress = progress;
        ProgressRange indexProgress = progress;
        // Guards the division; when both sizes are zero, both ranges stay equal to the whole
        // progress range.
        if (totalDownloadSize + uncompressedSize > 0) {
            long currentCompressedSize = totalDownloadSize;
            if (isTwoPassCompression()) {
                currentCompressedSize *= 2;
            }
            float f = (float) currentCompressedSize / (currentCompressedSize + uncompressedSize);
            writeContentProgress = new ProgressRange(f, 1f, progress);
            indexProgress = new ProgressRange(0f, f, progress);
        }

        properties = new Properties();
        String prefix = getContentFilePrefix();
        int setIdx = 0;
        float writeComponentsProgress = 0f;
        for (Set<Integer> idSet : downloadSets.getSets()) {
            if (optionalComponentIds.containsAll(idSet)) {
                // The running float returned by writeComponentSet is fed back in, so progress
                // accumulates across sets. setIdx numbers only the sets actually written.
                writeComponentsProgress = writeComponentSet(indexProgress, null, new HashSet<>(), properties, prefix, setIdx, totalDownloadSize, writeComponentsProgress, idSet);
                setIdx++;
            }
        }

        // setCount equals the number of sets written, so a reader can iterate from 0 to setCount -
        // 1.
        properties.setProperty("dirName", getContentDirName());
        properties.setProperty("setCount", String.valueOf(setIdx));
        try (FileOutputStream propertiesOs = new FileOutputStream(propertiesFile)) {
            properties.store(propertiesOs, "install4j content files");
        }
        return writeContentProgress;
    }

    /**
     * Adds the root component and then any direct child directory whose name starts with
     * ".i4j_external_", all under the same root prefix.
     */
    private void addExternalComponents() throws IOException, InterruptedException {
        String rootPrefix = getRootPrefix();
        PathUtil.addComponent(archiveWriter, getRootEntry(), rootPrefix, true, componentSet, getBuildSettings(), separator, getOutputDir(), getFileFilter());

        for (MediaComponent mediaComponent : getRootEntry().getChildren()) {
            if (mediaComponent.isDirectory() && mediaComponent.getName().startsWith(".i4j_external_")) {
                PathUtil.addComponent(archiveWriter, mediaComponent, rootPrefix, true, componentSet, getBuildSettings(), separator, getOutputDir(), getFileFilter());
            }
        }
    }

    /**
     * With a JRE configured the whole range is returned; without one the first 20% is skipped.
     */
    private ProgressRange subProgress(ProgressRange progress) {
        ProgressRange writeComponentsProgress;
        if (getJreSettings() != null) {
            writeComponentsProgress = progress;
        } else {
            writeComponentsProgress = new ProgressRange(0.2f, 1f, progress);
        }
        return writeComponentsProgress;
    }

    /**
     * Does nothing when no JRE settings exist. Otherwise it creates a jre_temp directory in the
     * output dir, adds the jre/ directory entry, and archives the JRE under it.
     */
    protected void addJre(ProgressRange progress) throws IOException, InterruptedException, JdkLookupException {
        JreSettings jreSettings = getJreSettings();
        if (jreSettings != null) {
            prepareJre(jreSettings);

            // Any mkdir failure is ignored here.
            File jreTempDir = new File(getOutputDir(), "jre_temp");
            jreTempDir.mkdir();
            archiveWriter.addEntry(new FileEntry(getJrePrefix(), ComponentSetImpl.DIRECTORY_MODE, jreTempDir));

            JreArchiver.archive(archiveWriter, jreSettings.getDirectory(), getJrePrefix(), jreTempDir, separator, progress, getListener(), getBuildSettings(), getJreListener(jreSettings),
                    getJreFilter(), getDefaultFileMode());
        }
    }

    /**
     * Octal 0600 means read and write for the owner only; subclasses may override it.
     */
    protected int getDefaultFileMode() {
        return 0600;
    }

    protected String getJrePrefix() {
        return getRootPrefix() + "jre/";
    }

    @Override
    public MediaComponent getInstallDirEntry() {
        return getRootEntry().getChild(INSTALL_DIR);
    }

    /**
     * Paths passed in are relative to the root prefix, for example ".install4j/i4jruntime.jar"
     * becomes "myapp/.install4j/i4jruntime.jar".
     */
    protected final String resolvePath(String path) {
        return getRootPrefix() + path;
    }

    /**
     * Each launcher file is added under .install4j using its key as the relative name; the macOS
     * flag is passed when the platform is "macos".
     */
    private void addFilesFromConfig(LauncherConfig config) throws IOException, InterruptedException {
        try {
            // checked exceptions are tunneled through the callback as RuntimeException
            LauncherFiles.forEachFile(config, getPlatform().equals("macos"), (listenerKey, targetFile) -> {
                try {
                    archiveWriter.addEntry(new FileEntry(resolvePath(INSTALL_DIR) + listenerKey, ComponentSetImpl.FILE_MODE, targetFile));
                } catch (IOException | InterruptedException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (RuntimeException e) {
            // Unwraps the tunneled exception so callers see the original IOException or
            // InterruptedException. Any other RuntimeException is rethrown unchanged.
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            if (e.getCause() instanceof InterruptedException) {
                throw (InterruptedException) e.getCause();
            }
            throw e;
        }
    }

    /**
     * Runs addFilesFromConfig for every launcher in list order; the first failure stops the loop.
     */
    protected final void addAllFiles() throws IOException, InterruptedException {
        List<LauncherConfig> configs = getLaunchers();
        for (LauncherConfig config : configs) {
            addFilesFromConfig(config);
        }
    }

    protected void addFile(File file, int mode) throws IOException, InterruptedException {
        getArchive().addEntry(new FileEntry(resolvePath(INSTALL_DIR + file.getName()), mode, file));

    }

    protected ComponentSet getComponentSet() {
        return componentSet;
    }

    /**
     * Reads the failLargeTar setting, which defaults to false.
     */
    protected final boolean failsOnLargeTar() {
        return getBuildSettings().getBoolean("failLargeTar", false);
    }

    @Override
    public boolean hasOptionalComponents() {
        // Both checks must pass: the base class must report optional components and at least one
        // component must remain after exclusions.
        return super.hasOptionalComponents() && !getOptionalComponentNames().isEmpty();
    }

    @Override
    public boolean includesComponent(SelectableComponent selectableComponent) {
        return super.includesComponent(selectableComponent) && getOptionalComponentNames().contains(selectableComponent.getId());
    }

    @Override
    protected String getSharingId(boolean needsResourceCredentialSharing) {
        return getBuildSettings().getString("sharingId", "");
    }

    @Override
    public MediaFile getSettings() {
        return getInstallerConfig();
    }

    /**
     * Second phase of a build: it holds the values computed by buildArchive and does the actual
     * writing when called.
     */
    public class ContentTask implements CompilationResult.Entry {

        private final boolean statsEnabled;
        private final ProgressRange progress;
        private final Set<Integer> componentIds;
        private final File outputFile;

        public ContentTask(boolean createContentFiles, ProgressRange writeComponentsProgress, Set<Integer> optionalComponentIds, File outputFile) {
            // The stats flag is simply the createContentFiles decision from buildArchive.
            statsEnabled = createContentFiles;
            progress = writeComponentsProgress;
            componentIds = optionalComponentIds;
            this.outputFile = outputFile;
        }

        public boolean isStatsEnabled() {
            return statsEnabled;
        }

        /**
         * Must run after buildArchive, because archiveWriter and the component set are fields that
         * build sets. Returns the media file that finish() has written.
         */
        @NotNull
        @Override
        public File call() throws Exception {
            if (statsEnabled) {
                File propertiesFile = new File(getOutputDir(), "stats.properties");
                // The uncompressed size already collected by the writer weights the progress
                // split, and the writer then continues on the content part of the range.
                archiveWriter.setProgress(writeComponentsProperties(progress, archiveWriter.getUncompressedSize(), componentIds, propertiesFile));
                if (propertiesFile.isFile()) {
                    archiveWriter.addEntry(new FileEntry(resolvePath(INSTALL_DIR + "stats.properties"), ComponentSetImpl.FILE_MODE, propertiesFile));
                }
            }
            // beforeWrite runs after the last entry is added and before finish(), so subclass work
            // here still sees every entry.
            beforeWrite();
            archiveWriter.finish();
            return outputFile;
        }
    }
}

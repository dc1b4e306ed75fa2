package com.install4j.jdkdownload;

import com.install4j.build.common.ResourceTree;
import com.melmedor.ProgressCallback;
import com.melmedor.config.items.LanguageSettings;
import com.melmedor.errors.LauncherException;
import com.install4j.Install4JApplication;
import com.install4j.JreBundle;
import com.install4j.archive.CompilationResult;
import com.install4j.codesign.SignatureProvider;
import com.install4j.config.ProjectConfig;
import com.install4j.config.jre.JreBundleConfig;
import com.install4j.config.jre.JreBundleSource;
import com.install4j.config.jre.JreBundleType;
import com.install4j.config.media.DebianMedia;
import com.install4j.config.media.MediaFile;
import com.install4j.config.media.RpmMedia;
import com.install4j.config.media.UnixArchiveMedia;
import com.install4j.config.media.UnixInstallerMedia;
import com.install4j.config.media.WindowsArchiveMedia;
import com.install4j.config.media.WindowsInstallerMedia;
import com.install4j.config.media.macos.MacMediaFileConfig;
import com.install4j.jdkdownload.launcher.FileSet;
import com.install4j.jdkdownload.launcher.SegmentWriter;
import com.install4j.jrebundle.JarConfig;
import com.install4j.macos.MacBundleUtil;
import com.install4j.media.WindowsMediaBuilder;
import com.install4j.jrebundle.JreBundleKt;
import com.install4j.jrebundle.MediaSetCompiler;
import com.install4j.packaging.DebPackager;
import com.install4j.unixinstall.RpmInstaller;
import com.install4j.unixinstall.TarGzInstaller;
import com.install4j.unixinstall.UnixArchiveInstaller;
import com.welneria.internal.io.StreamCopier;
import com.welneria.internal.util.ProgressRange;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Builds one media file of a build. The build makes the context current on the project, so
 * media-specific variables refer to its media file, lays the media file out with build and
 * compresses it by calling the returned entry, possibly on another thread.
 */
public abstract class BuildContext {
    private final MediaFile mediaFile;
    private final MediaFileBuilder builder;
    private final SettingsSnapshot settingsSnapshot = new SettingsSnapshot();
    @Nullable
    private ProgressCallback progressReporter;
    @Nullable
    private SegmentWriter.Listener progressListener;
    private File tempDir;
    @Nullable
    private JreBundle jreBundle;
    private JarConfig jarConfig;
    private final ResourceTree outputTree = FileSet.create();
    private final Set<String> signedFiles = ConcurrentHashMap.newKeySet();

    protected BuildContext(MediaFile mediaFile, MediaFileBuilder builder) {
        this.mediaFile = mediaFile;
        this.builder = builder;
    }

    /**
     * The context that builds a media file of the given type.
     *
     * @throws IllegalArgumentException for a type this program cannot build; the build reports
     *                                  the message
     */
    public static BuildContext create(MediaFile mediaFile, MediaFileBuilder builder) {
        if (mediaFile instanceof DebianMedia) {
            return new DebPackager((DebianMedia) mediaFile, builder);
        } else if (mediaFile instanceof RpmMedia) {
            return new RpmInstaller((RpmMedia) mediaFile, new JarConfig(builder));
        } else if (mediaFile instanceof UnixArchiveMedia) {
            return new TarGzInstaller((UnixArchiveMedia) mediaFile, new JarConfig(builder));
        } else if (mediaFile instanceof UnixInstallerMedia) {
            return new UnixArchiveInstaller((UnixInstallerMedia) mediaFile, new JarConfig(builder));
        } else if (mediaFile instanceof MacMediaFileConfig) {
            return MacBundleUtil.createMedia(mediaFile, builder);
        } else if (mediaFile instanceof WindowsArchiveMedia || mediaFile instanceof WindowsInstallerMedia) {
            return WindowsMediaBuilder.createContext(mediaFile, builder);
        }
        throw new IllegalArgumentException("Media files of the type " + mediaFile.getTypeName() + " cannot be built.");
    }

    public MediaFile getMediaFile() {
        return mediaFile;
    }

    public MediaFileBuilder getBuilder() {
        return builder;
    }

    public ProjectConfig getProject() {
        return builder.getSettings().getConfig();
    }

    /**
     * The build's extension settings, as the macOS media helpers read them.
     */
    public JarConfig getJarConfig() {
        if (jarConfig == null) {
            jarConfig = new JarConfig(builder);
        }
        return jarConfig;
    }

    /**
     * The same as getMediaFile, under the name the macOS media helpers use.
     */
    public MediaFile getMediaConfig() {
        return mediaFile;
    }

    /**
     * The same as getProgressCallback, under the name the macOS media helpers use.
     */
    public ProgressCallback getBuildLogger() {
        return getProgressCallback();
    }

    /**
     * The installation as the macOS media files collect it: the project's files, the generated
     * launchers and bundles and what belongs to them.
     */
    public ResourceTree getOutputTree() {
        return outputTree;
    }

    /**
     * The unprocessed originals of files the build has processed, by processed file, for signing
     * binaries inside them; null, since this program passes the project's files on unchanged.
     */
    @Nullable
    public Map<File, File> getOriginalFiles() {
        return null;
    }

    /**
     * Where this media file's log lines and progress go: its share of the build's progress, or
     * the build's log before the build assigned one.
     */
    public ProgressCallback getProgressCallback() {
        return progressReporter != null ? progressReporter : builder.getLog();
    }

    /**
     * The same as getProgressCallback, under the name the variable resolver uses.
     */
    public ProgressCallback getCallback() {
        return getProgressCallback();
    }

    /**
     * The same as getProgressCallback, under the name the media builders use.
     */
    public ProgressCallback getProgress() {
        return getProgressCallback();
    }

    /**
     * The SHA-256 digests of the binaries this build has signed.
     */
    public Set<String> getSignedFiles() {
        return signedFiles;
    }

    /**
     * The media file's name without extension.
     */
    public String getMediaFileName() {
        return getBaseFileName();
    }

    /**
     * The output tree as the file set the media builders write.
     */
    public FileSet getRootFileSet() {
        return (FileSet) getOutputTree();
    }

    public void setProgressReporter(ProgressCallback progressReporter) {
        this.progressReporter = progressReporter;
    }

    /**
     * Receives the progress of writing a segmented media file; null for others.
     */
    @Nullable
    public SegmentWriter.Listener getProgressListener() {
        return progressListener;
    }

    public void setProgressListener(@Nullable SegmentWriter.Listener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * The directory for this media file's temporary files.
     */
    public File getTempDir() {
        return tempDir;
    }

    public void setTempDir(File tempDir) {
        this.tempDir = tempDir;
    }

    /**
     * The directory the generated files of this media file, such as launchers, are written to.
     */
    public File getDirectory() {
        return new File(tempDir, "files");
    }

    public SettingsSnapshot getSettingsSnapshot() {
        return settingsSnapshot;
    }

    /**
     * The language the media file is built for: the project's principal language.
     */
    public LanguageSettings getLanguage() {
        return getProject().getPrincipalLanguage();
    }

    /**
     * The platform of the media file as sys.platform reports it, e.g. "linux" or "unix".
     */
    public abstract String getPlatformDescriptor();

    /**
     * The name of the final media file, with its extension.
     */
    protected abstract String getFileName();

    /**
     * Lays the media file out and returns the entry that writes it.
     *
     * @param reservedNames the names of the media files built so far in this build; a name may
     *                      be used by one media file only
     */
    public abstract CompilationResult.Entry build(File outputDir, Set<String> reservedNames, ProgressRange progress) throws LauncherException, IOException, InterruptedException;

    /**
     * Checks what the build of this media file needs before anything is written: its name must
     * resolve, since it may contain compiler variables, and a JRE bundle included in the media
     * file must exist. A bundle from the JRE bundle store is looked up in the program's JRE cache
     * directory; a generated bundle is made from the configured JDK, or taken from the bundles
     * generated before for the same JDK, platform and modules.
     */
    public void prepareBuild() throws LauncherException {
        String fileName = getFileName();
        if (fileName.trim().isEmpty()) {
            throw new LauncherException("The media file '" + mediaFile.getDisplayName(true) + "' has an empty file name.");
        }
        getProgressCallback().log("Media file name is " + fileName, true);
        JreBundleConfig jreConfig = mediaFile.getJreBundleConfig();
        if (jreConfig.isBundleEnabled() && jreConfig.getBundleType() == JreBundleType.STATIC) {
            if (jreConfig.getSource() == JreBundleSource.GENERATED) {
                jreBundle = new JreBundle(JreBundleKt.generateJreBundle(MediaSetCompiler.of(this)).bundleDir());
                return;
            }
            String name = jreConfig.getJreBundleName(true);
            File file = jreConfig.isManualJreBundle() ? new File(name) : new File(Install4JApplication.getInstance().getJreCacheDirectory(), name);
            if (!file.exists()) {
                throw new LauncherException("The JRE bundle " + file + " of the media file '" + mediaFile.getDisplayName(true) + "' does not exist.");
            }
            jreBundle = new JreBundle(file);
        }
    }

    /**
     * The media file name without extension: the media file's own name or the project's name
     * pattern, with compiler variables replaced, and dots and spaces replaced by underscores if
     * the project asks for it.
     */
    public String getBaseFileName() {
        return mediaFile.getMediaFileName();
    }

    /**
     * Whether the media file can keep its data files in separate segments; none of the Unix
     * media files can.
     */
    public boolean isSegmentable() {
        return false;
    }

    /**
     * The key store the media file is signed with; null when it is not signed. Unix media files
     * carry no code signatures.
     */
    @Nullable
    public SignatureProvider getSigningConfig() {
        return null;
    }

    /**
     * The JRE bundle the media file includes; null when it includes none. Known after
     * prepareBuild.
     */
    @Nullable
    public JreBundle getJreBundle() {
        return jreBundle;
    }

    /**
     * The file separator on the media file's platform.
     */
    public String getMediaFileSeparator() {
        return getPlatformDescriptor().startsWith("windows") ? "\\" : "/";
    }

    /**
     * The path list separator on the media file's platform.
     */
    public String getMediaPathlistSeparator() {
        return getPlatformDescriptor().startsWith("windows") ? ";" : ":";
    }

    /**
     * Files of the project's settings that a media file is built from; in test builds of the
     * installer they are kept from the last build.
     */
    public class SettingsSnapshot {
        private boolean applied;

        /**
         * Creates the directory for the generated files of this media file; a left-over directory
         * of an earlier build is emptied first.
         */
        public void applyDirectory(File directory) throws IOException {
            if (directory.exists()) {
                StreamCopier.delete(directory);
            }
            if (!directory.mkdirs()) {
                throw new IOException("The directory " + directory + " cannot be created.");
            }
            applied = true;
        }

        /**
         * Whether the generated files are written afresh in this build.
         */
        public boolean isApplied() {
            return applied;
        }
    }
}

/*
 * Builds the project's media files: it checks the configuration and signing setup, turns each
 * selected media file into a compression task, and runs those tasks either inline or on a thread
 * pool. It then notarizes eligible macOS outputs and writes checksum lists, a tab-separated output
 * listing and an update descriptor into each output directory it used. execute drives the whole
 * sequence. validateConfiguration runs first because it loads keystores and notarization
 * credentials that the build and the notarization step use later. The checksums registry, the
 * outputDirs set and the certificates/signedPlatforms keystore cache are filled during the build
 * and read afterwards. Extension settings come from "sys.ext." compiler variables, falling back to
 * prefixed system properties.
 */
package com.install4j.jdkdownload;

import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.io.FileDigests;
import com.welneria.internal.io.StreamCopier;
import com.welneria.internal.util.ProgressRange;
import com.welneria.internal.util.StringUtil;
import com.melmedor.ProgressCallback;
import com.melmedor.errors.BuildException;
import com.melmedor.errors.LauncherException;
import com.melmedor.build.BaseBuilder;
import com.melmedor.build.PathResolver;
import com.melmedor.variables.ConfigException;
import com.melmedor.variables.VariableLookup;
import com.install4j.DialogUtil;
import com.install4j.Install4JApplication;
import com.install4j.JavaInfo;
import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.build.AbortException;
import com.install4j.build.BuildHooks;
import com.install4j.config.InstallerSettings;
import com.install4j.config.Project;
import com.install4j.config.ProjectConfig;
import com.install4j.config.UpdateSettings;
import com.install4j.config.VariableResolver;
import com.install4j.config.jre.JreBundleConfig;
import com.install4j.config.jre.JreBundleSource;
import com.install4j.config.media.MediaFile;
import com.install4j.config.media.macos.MacMediaFileConfig;
import com.install4j.config.options.CodeSigningConfig;
import com.install4j.config.options.KeyStoreType;
import com.install4j.config.options.ProjectRef;
import com.install4j.config.variables.VariableValue;
import com.install4j.gui.views.dialogs.PasswordDialog;
import com.install4j.jdkdownload.launcher.MemoryEstimator;
import com.install4j.jdkdownload.launcher.Messages;
import com.install4j.jdkdownload.launcher.OutputRegistry;
import com.install4j.launcher.Platform;
import com.install4j.launcher.ProgressTracker;
import com.install4j.jdkdownload.launcher.SegmentWriter;
import com.install4j.jdkdownload.launcher.threads.ThreadLocalCleanup;
import com.install4j.jdkdownload.loader.ClassLoaderHolder;
import com.install4j.macos.MacBundleUtil;
import com.install4j.jdkdownload.macos.MacMediaFile;
import com.install4j.runtime.installer.config.update.UpdateDescriptorEntryImpl;
import com.install4j.runtime.installer.config.update.UpdateDescriptorImpl;
import com.install4j.runtime.installer.helper.console.ConsoleImpl;
import com.install4j.runtime.util.VersionCheck;
import com.install4j.codesign.SignatureProvider;
import com.install4j.signing.KeystoreException;
import com.install4j.signing.Pkcs11Keystore;
import com.install4j.codesign.CertificateSource;
import com.install4j.codesign.RetryNotarizationException;
import com.install4j.codesign.SigningException;
import com.install4j.signing.mac.MacKeystore;
import com.install4j.codesign.macos.NotarizationCredentials;
import com.install4j.codesign.macos.NotarizationService;
import com.install4j.archive.CompilationResult;
import com.install4j.jrebundle.JarConfig;
import com.install4j.signing.WindowsKeystore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import kotlin.Pair;

import org.jdom2.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance handles one build. Build contexts, tasks and keystores read its options, extension
 * settings and shared registries back through the public getters.
 */
public class MediaFileBuilder extends BaseBuilder implements BuildHooks.Listener {
    /**
     * Name of the tab-separated listing that writeOutputFiles writes into every collected output
     * directory.
     */
    public static final String outputFileName = "output.txt";
    /**
     * Prefix for the system properties that getExtensionValue reads when no matching sys.ext
     * variable exists; for example "compressorThreads" falls back to the property named with this
     * prefix plus "compressorThreads".
     */
    private static final String propertyPrefix = "install4j.";
    /**
     * Captured when the builder is constructed, so reported timing covers everything from
     * instantiation onwards; getStartTime reports 0 instead when the run state asks to skip
     * timing.
     */
    private long startTime = new Date().getTime();
    private Project settings;
    private BuildOptions options;
    /**
     * Selection of media files to build: null means every media file in the project, and an empty
     * list means nothing is built and only a warning is logged.
     */
    private List<MediaFile> mediaFiles;
    /**
     * Filled by prepareOutputDirectory. Because it is a set, media files that share a directory
     * still get only one md5sums, sha256sums and listing file there.
     */
    private Set<File> outputDirs = new HashSet<File>();
    private SegmentWriter segmentWriter;
    /**
     * Keystore cache keyed by platform, supplied by the caller and changed here: unlocked
     * keystores are added, and entries that no longer match the signing configuration are removed.
     */
    private Map<Platform, SignatureProvider> certificates;
    /**
     * Platforms whose cached keystore was created or verified during this build, so
     * findCachedCertificate can return it without matching it again.
     */
    private EnumSet<Platform> signedPlatforms = EnumSet.noneOf(Platform.class);
    /**
     * Collects digests, output entries and update descriptor entries while media files are
     * compressed, possibly from several pool threads; writeOutputFiles and the notarization step
     * read it afterwards.
     */
    private OutputRegistry checksums = new OutputRegistry();
    /**
     * A single set is passed to every context.build call, so all media files of one build share
     * it.
     */
    private Set<String> reservedNames = new HashSet<String>();
    /**
     * Read from the project at the start of execute; isModularRuntime uses it as the default when
     * no modularRuntime extension setting is present.
     */
    private boolean modularRuntimeDefault;
    /**
     * Created lazily by getBuildUuidFile, so every caller in one build gets the same file and
     * UUID.
     */
    private File buildUuidFile;
    /**
     * Set by validateConfiguration when notarization is needed, and replaced in execute after a
     * failed upload if new credentials are entered. While it is null, notarization is skipped and
     * a notice is printed instead.
     */
    private NotarizationCredentials notarizationCredentials;

    public MediaFileBuilder(Project settings, ProgressCallback callback, BuildOptions options,
                            List<MediaFile> mediaFiles, Map<Platform, SignatureProvider> certificates) {
        super(callback, Install4JApplication.getInstance(), settings);
        this.settings = settings;
        this.options = options;
        this.mediaFiles = mediaFiles;
        this.certificates = certificates;
    }

    public BuildOptions getOptions() {
        return options;
    }

    public long getStartTime() {
        return settings.getRunState().isSkipTiming() ? 0 : startTime;
    }

    @Override
    public void execute() throws LauncherException, InterruptedException {
        super.execute();
        // Must be read before anything that calls isModularRuntime during the build.
        modularRuntimeDefault = settings.isModularRuntimeDefault();
        // The full project list is iterated even when a selection exists, so media files are built
        // in project order rather than in the order of the selection list.
        List<MediaFile> mediaFileList = settings.getMediaFileSet().getMediaFiles();
        try {
            // Runs outside the inner try, so a failure here skips the context/class-loader reset
            // but still reaches the outer finally that removes temp files.
            validateConfiguration(mediaFileList);
            try {
                checkJavaVersion();
                warnDuplicateApplicationIds();
                // Numbers the per-file temp subdirectories "set1", "set2" and so on in
                // buildMediaFile.
                int index = 1;

                // Creates the temp directories, which must happen before the SegmentWriter below
                // is given tempDir.
                logBuildSetup();

                checkCancelled();

                // Start of the next media file's progress slice, advanced as each reporter is
                // created.
                float lastFactor = 0f;
                // Each media file gets an equal share of overall progress; for example, with 4
                // files the factor is 0.25. Math.max keeps the division valid when the list is
                // empty.
                float factor = 1f / Math.max(1, this.mediaFiles == null ? mediaFileList.size() : this.mediaFiles.size());

                if (this.mediaFiles != null && this.mediaFiles.size() == 0) {
                    log.log(Messages.warning("Nothing to do, no media files have been selected for building."), false);
                }

                // Segment writing is limited only when the segmentLimit extension setting is true;
                // it defaults to false.
                segmentWriter = new SegmentWriter(this, getExtensionBoolean("segmentLimit", false), tempDir);

                ProgressTracker progressTracker = new ProgressTracker(log, options.isVerbose());
                // Compression tasks are sorted and counted for heap limiting only in non-full,
                // non-test builds without LZMA; otherwise parallelTasks stays 0 and the thread
                // count is not reduced by heap size.
                boolean buildParallel = !options.isFullBuild() && options.getBuildType() != BuildType.TEST_INSTALLER && !settings.getBuildSettings().isUseLzma();
                int parallelTasks = 0;

                List<MediaFile> forBuild = new ArrayList<MediaFile>();
                for (MediaFile mediaFile : mediaFileList) {
                    checkCancelled();

                    // Media files outside the selection are skipped by equals-based membership;
                    // with no selection, all media files pass.
                    if (this.mediaFiles != null && !this.mediaFiles.contains(mediaFile))
                        continue;

                    // Media file types that need the Multi-Platform Edition are logged and left
                    // out of forBuild, so they get no context and no progress slice.
                    boolean skip = mediaFile.isMultiPlatformOnly() && !ProjectConfig.getInstance().isMultiPlatformEdition();
                    if (skip) {
                        log.log("Skipping media file '" + Messages.emphasize(mediaFile.getDisplayName(true)) + "', this type is only supported in the Multi-Platform Edition of install4j.", false);
                    } else {
                        forBuild.add(mediaFile);
                        // Each kept media file counts as one task for the heap-based thread limit
                        // in computeCompressorThreads.
                        if (buildParallel && mediaFile instanceof MediaFile) {
                            parallelTasks++;
                        }
                    }
                }
                // Decided before any build starts: more than one compressor thread defers all
                // compression to the pool; otherwise each file is compressed right after it is
                // built.
                boolean compressInPool = computeCompressorThreads(forBuild.size(), parallelTasks, false) > 1;
                if (!compressInPool) {
                    // With inline compression nothing runs concurrently, so reporter output is not
                    // buffered and appears as it happens.
                    progressTracker.setBufferingAllowed(false);
                }
                // Local map from context to final file, separate from the selection field of the
                // same name. It is keyed by identity, so distinct contexts never merge even if
                // they compare equal.
                Map<BuildContext, File> mediaFiles = new IdentityHashMap<BuildContext, File>();
                List<CompressTask> compressTasks = new ArrayList<CompressTask>();
                for (MediaFile mediaFile : forBuild) {
                    final BuildContext context = mediaFile.createBuildContext(this);
                    // The first argument takes the old lastFactor before += advances it; with a
                    // factor of 0.25, the second media file gets a reporter for 0.25 to 0.5.
                    context.setProgressReporter(progressTracker.createReporter(lastFactor, lastFactor += factor));
                    final CompressTask compressTask = buildMediaFile(index, context);
                    // Notarized tasks are counted a second time, which raises the task count used
                    // for the heap limit in the pooled call below.
                    if (buildParallel && compressTask.isNotarized()) {
                        parallelTasks++;
                    }
                    if (compressInPool) {
                        compressTasks.add(compressTask);
                    } else {
                        // Inline path: compression runs on this thread and the final file goes
                        // straight into the map.
                        mediaFiles.put(context, compressTask.execute().getSecond());
                    }
                    index++;
                }
                // Threads are recomputed with logging on so the heap hint is printed once. In the
                // inline case compressTasks is empty and compressMediaFiles does nothing.
                compressMediaFiles(compressTasks, mediaFiles, buildParallel, computeCompressorThreads(forBuild.size(), parallelTasks, true));

                // Only macOS contexts that report themselves notarizable, paired with their final
                // files, go on to notarization, and only when signing is not skipped and macOS
                // signing is enabled.
                if (!options.isSkipSigning() && settings.getBuildSettings().getCodeSigningConfig().isMacEnabled()) {
                    List<Pair<MacMediaFile, File>> macMediaFiles = mediaFiles.entrySet().stream()
                            .filter(entry -> entry.getKey() instanceof MacMediaFile && ((MacMediaFile) entry.getKey()).isNotarizable())
                            .map(entry -> new Pair<MacMediaFile, File>((MacMediaFile) entry.getKey(), entry.getValue()))
                            .collect(Collectors.toList());
                    if (!macMediaFiles.isEmpty()) {
                        if (Util.isMacOS()) {
                            if (notarizationCredentials != null) {
                                log.log("", false);
                                NotarizationService notarizer = new NotarizationService(new JarConfig(this), log, notarizationCredentials);
                                // All uploads are submitted first; the results are collected only
                                // afterwards, by waitForResults.
                                for (Pair<MacMediaFile, File> macMediaFile : macMediaFiles) {
                                    boolean notarized = false;
                                    // Retry loop per file. Without a GUI, a failure ends the
                                    // build. With a GUI, new credentials are requested and the
                                    // same file is uploaded again; a null result aborts the build.
                                    while (!notarized) {
                                        try {
                                            notarizer.upload(macMediaFile.getFirst(), macMediaFile.getSecond());
                                            notarized = true;
                                        } catch (BuildException | RetryNotarizationException e) {
                                            if (application.isGuiAvailable()) {
                                                // The failure message is passed as the
                                                // defaultPassword argument, which the GUI password
                                                // dialog uses as its initial value.
                                                notarizationCredentials = createNotarizationCredentials(e.getMessage());
                                                if (notarizationCredentials == null) {
                                                    throw new AbortException();
                                                } else {
                                                    notarizer.setCredentials(notarizationCredentials);
                                                }
                                            } else {
                                                throw new LauncherException(e.getMessage());
                                            }
                                        }
                                    }
                                }
                                // Blocks until the submitted notarizations finish; any failure
                                // among them fails the whole build.
                                if (!notarizer.waitForResults()) {
                                    throw new LauncherException("could not notarize all media files");
                                }
                                // Digests for the notarized files are computed again from the
                                // files on disk and stored in the registry under the same names.
                                if (getSettings().getBuildSettings().isCreateChecksums()) {
                                    log.log("Updating checksums", true);
                                    for (Pair<MacMediaFile, File> macMediaFile : macMediaFiles) {
                                        File mediaFile = macMediaFile.getSecond();
                                        checksums.addChecksum(mediaFile.getName(), FileDigests.compute(mediaFile, isMd5SumsEnabled(), isSha256SumsEnabled()), mediaFile.length());
                                    }
                                }
                                log.log("", false);
                            } else {
                                printNotarizationNotice();
                            }
                        } else {
                            // On other hosts the warning appears only if credentials were
                            // collected, but the notice is always printed.
                            if (notarizationCredentials != null) {
                                log.log("", false);
                                log.log(Messages.warning("[WARNING] Notarization can only be performed on macOS"), false);
                            }
                            printNotarizationNotice();
                        }
                    }
                }
            } catch (UserCanceledException e) {
                // A user cancellation is reported to callers as an interruption rather than as a
                // build error.
                throw new InterruptedException(e.getMessage());
            } catch (LauncherException e) {
                // LauncherException, InterruptedException and AbortException pass through
                // unchanged, and anything else is wrapped below, so callers see only these types.
                throw e;
            } catch (InterruptedException e) {
                throw e;
            } catch (AbortException e) {
                throw e;
            } catch (Throwable t) {
                throw new LauncherException(t);
            } finally {
                // Clears the per-media-file context and class loader set during building, whether
                // or not the build succeeded.
                settings.setCurrentContext(null);
                ClassLoaderHolder.getInstance().setClassLoader(null);
            }

            // Only reached when every media file has been built and compressed without an
            // exception.
            writeOutputFiles();
        } finally {
            // Runs on every path, including failed validation.
            ThreadLocalCleanup.cleanup();
            // writeOutputFiles also deletes tempDir, so the isDirectory check keeps this from
            // running a second time after a normal finish.
            if (tempDir != null && tempDir.isDirectory() && !options.isKeepTempFiles()) {
                log.update("Cleaning up", 1f);
                cleanup();
            }
        }
    }

    /**
     * Printed when macOS media files would need notarization but no credentials exist, or when the
     * host is not macOS.
     */
    private void printNotarizationNotice() {
        log.log("", false);
        log.log(Messages.emphasize("Important:") + " macOS media sets have to be notarized before distribution.", false);
        String codeSigningHelpUrl = Install4JApplication.getInstance().getHelpSystem().getTopicUrl("install4j.concepts.codeSigning");
        log.log("  More information in the " + Messages.hyperlink(codeSigningHelpUrl, "code signing help") + ".", false);
        log.log("", false);
    }

    /**
     * invokeAll blocks until every task has finished, and results are read in task order. An
     * ExecutionException is unwrapped so that the task's own exception reaches execute's handlers,
     * where LauncherException and friends keep their type.
     */
    private void compressMediaFiles(List<CompressTask> compressTasks, Map<BuildContext, File> mediaFiles, boolean buildParallel, int threads) throws Throwable {
        if (!compressTasks.isEmpty()) {
            if (buildParallel) {
                sortCompressionTasks(compressTasks);
            }
            log.log("Compressing " + compressTasks.size() + " media files with " + threads + " threads:", false);
            final ExecutorService executorService = Executors.newFixedThreadPool(threads);
            try {
                final List<Future<Pair<BuildContext, File>>> result = executorService.invokeAll(compressTasks);
                for (Future<Pair<BuildContext, File>> future : result) {
                    final Pair<BuildContext, File> pair = future.get();
                    mediaFiles.put(pair.getFirst(), pair.getSecond());
                }
            } catch (ExecutionException e) {
                throw e.getCause();
            } finally {
                // shutdownNow also runs when a task failed, so no pool threads outlive the call.
                executorService.shutdownNow();
            }
        }
    }

    /**
     * Bundle contexts come first, then notarized tasks, then the rest. For example, [plain,
     * notarized, bundle] becomes [bundle, notarized, plain]. List.sort is stable, so ties keep
     * their project order.
     */
    private void sortCompressionTasks(final List<CompressTask> compressTasks) {
        compressTasks.sort(new Comparator<>() {
            public int compare(CompressTask o1, CompressTask o2) {
                boolean bundle1 = o1.context instanceof BundleBuildContext;
                boolean bundle2 = o2.context instanceof BundleBuildContext;
                // Arguments are reversed so that true sorts first: o1 bundle and o2 not gives
                // compare(false, true) = -1.
                int compare = Boolean.compare(bundle2, bundle1);
                if (compare == 0) {
                    if (!bundle1) {
                        return Boolean.compare(o2.isNotarized(), o1.isNotarized());
                    }
                }
                return compare;
            }
        });
    }

    /**
     * Starts from the number of files capped by the compressorThreads extension setting, which
     * defaults to the processor count. The heap limit applies only when more than one thread and
     * at least one task are involved.
     */
    private int computeCompressorThreads(int count, int tasks, boolean log) {
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        int compressorThreads = Math.min(count, getExtensionInt("compressorThreads", availableProcessors));
        if (compressorThreads > 1 && tasks > 0) {
            long heapLimit = Runtime.getRuntime().maxMemory();

            // don't recommend a setting if the heap size is infinite
            if (heapLimit < Long.MAX_VALUE) {
                // Collects garbage first so that the used-heap figure below reflects live data
                // rather than garbage.
                System.gc();
                // Headroom is 80 MiB plus the heap currently in use.
                final long headroom = 80 * 1024 * 1024 + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
                // Per-thread memory assumed for compression: the estimator's value times 12.
                int estimate = MemoryEstimator.estimate(this) * 12;
                // Example: a 2048 MiB limit with 120 MiB in use gives 200 MiB of headroom; with a
                // 300 MiB estimate, (2048 - 200) / 300 = 6 threads. At least one thread is always
                // allowed.
                int maxThreads = Math.max(1, (int) ((heapLimit - headroom) / estimate));
                // Reduced only when there are more tasks than the heap allows and that limit is
                // below the current count; for example, 10 tasks with 8 threads and a limit of 6
                // gives 6.
                if (tasks > maxThreads && maxThreads < compressorThreads) {
                    if (log) {
                        String vmOptions = Install4JApplication.getVmOptionsLocation();
                        this.log.log("The heap size limits the number of compressor threads. For a maximum of " + compressorThreads + " threads, set the -Xmx value to more than " + OutputRegistry.formatSize(headroom + (long) estimate * tasks + 80L * 1024 * 1024) + " in " + vmOptions + ".", false);
                    }
                    compressorThreads = maxThreads;
                }
            }
        }
        return compressorThreads;
    }

    /**
     * Receives the full project list, not the selection, for the JRE-bundle and notarization
     * checks; hasMediaFileNamed applies the selection itself.
     */
    private void validateConfiguration(Collection<MediaFile> mediaFiles) throws LauncherException {
        if (!settings.getBuildSettings().getJreBundlesDefaultConfig().getJdkRelease(false).isEmpty()) {
            boolean foundRelease = mediaFiles.stream().anyMatch(mf -> mf.getJreBundleConfig().getSource() == JreBundleSource.GENERATED);
            if (!foundRelease) {
                log.log(Messages.warning("[WARNING] A JDK release was configured on the \"General Settings->JRE Bundles\" step, but no media file uses a generated JRE bundle"), false);
            }
        }
        // Test installer builds skip the compression warnings and all signing setup.
        if (options.getBuildType() != BuildType.TEST_INSTALLER) {
            if (options.isFullBuild()) {
                InstallerSettings buildSettings = settings.getBuildSettings();
                if (!buildSettings.isUseLzma()) {
                    log.log(Messages.warning("[WARNING] LZMA compression has been disabled"), false);
                }
                if (!buildSettings.isPack200()) {
                    log.log(Messages.warning("[WARNING] Pack200 compression has been disabled"), false);
                }
            }
            if (!options.isSkipSigning()) {
                CodeSigningConfig config = settings.getBuildSettings().getCodeSigningConfig();
                // Signing keystores are loaded and unlocked here, before any media file is built,
                // so password prompts come first. The check matches selected media files by the
                // ids "windows" and "macos".
                if (config.isWindowsEnabled() && hasMediaFileNamed("windows", mediaFiles)) {
                    getCodeSigningCertificate(Platform.WINDOWS, log);
                }
                if (config.isMacEnabled() && hasMediaFileNamed("macos", mediaFiles)) {
                    getCodeSigningCertificate(Platform.MACOS, log);
                    if (!options.isSkipMacBundle() && MacBundleUtil.hasMacBundle(this)) {
                        // requiresNotarization looks at every media file passed in, selected or
                        // not.
                        if (requiresNotarization(mediaFiles)) {
                            notarizationCredentials = createNotarizationCredentials(null);
                        }
                    }
                }
            }
        }

        // Variables are initialized after signing setup and before any media file build: build
        // times first, then full initialization, then progress reporting through the log.
        VariableResolver variableResolver = settings.getVariableResolver();
        variableResolver.initBuildTimes();
        variableResolver.initialize(null);
        variableResolver.setProgressCallback(log);
    }

    /**
     * True when any macOS media file config in the collection says it needs notarization for this
     * builder.
     */
    private boolean requiresNotarization(Collection<MediaFile> mediaFiles) {
        return mediaFiles.stream()
                .filter(MacMediaFileConfig.class::isInstance)
                .map(MacMediaFileConfig.class::cast)
                .anyMatch(gi -> gi.isNotarizationRequired(this));
    }

    /**
     * Each output directory gets the complete checksum and listing data for all media files of the
     * build, not only the files stored in that directory.
     */
    public void writeOutputFiles() throws LauncherException {
        try {
            if (checksums.getChecksums().size() > 0) {
                if (isMd5SumsEnabled()) {
                    this.log.log("Writing " + Messages.highlight("md5sums") + ".", false);
                    for (File outputDir : outputDirs) {
                        PrintWriter md5sums = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(outputDir, "md5sums")), StandardCharsets.UTF_8));
                        for (Map.Entry<String, FileDigests.Result> entry : checksums.getChecksums().entrySet()) {
                            // Each line has the form "<digest> *<name>", the binary-mode line
                            // format read by the md5sum and sha256sum tools.
                            md5sums.println(entry.getValue().getMd5() + " *" + entry.getKey());
                        }
                        md5sums.close();
                    }
                }
                if (isSha256SumsEnabled()) {
                    this.log.log("Writing " + Messages.highlight("sha256sums") + ".", false);
                    for (File outputDir : outputDirs) {
                        PrintWriter sha256sums = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(outputDir, "sha256sums")), StandardCharsets.UTF_8));
                        for (Map.Entry<String, FileDigests.Result> entry : checksums.getChecksums().entrySet()) {
                            sha256sums.println(entry.getValue().getSha256() + " *" + entry.getKey());
                        }
                        sha256sums.close();
                    }
                }
            }
            if (checksums.getOutputEntries().size() > 0) {

                log.log("Writing " + Messages.highlight(outputFileName) + ".", true);

                for (File outputDir : outputDirs) {
                    try {
                        PrintWriter outputFile = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(outputDir, outputFileName)), StandardCharsets.UTF_8));
                        outputFile.println("# List of generated media files. The columns are tab-separated:");
                        outputFile.println("# id | media file type | display name | media file path");
                        for (OutputEntry outputEntry : checksums.getOutputEntries()) {
                            outputEntry.writeTo(outputFile);
                        }
                        outputFile.close();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            log.update("Cleaning up", 1f);
            // The temp directory is deleted here, before the update descriptor is written.
            cleanup();
            List<UpdateDescriptorEntryImpl> updateEntries = new ArrayList<UpdateDescriptorEntryImpl>(checksums.getUpdateEntries());
            if (updateEntries.size() > 0) {
                // Orders update entries by the order of their media files in the project.
                updateEntries.sort(Comparator.comparingInt(entry -> settings.getMediaFileSet().getMediaFiles().indexOf(settings.getMediaFileSet().findMediaFile(entry.getNewMediaFileId()))));

                // The file name can be overridden by the updatesFileName extension setting.
                final String updatesFileName = getExtensionValue("updatesFileName", "updates.xml");
                log.log("Writing " + Messages.highlight(updatesFileName) + ".", false);

                // Validated once, before any descriptor is written, so a bad base URL fails
                // without writing a partial set of files.
                final String updateBaseUrl = getUpdateBaseUrl();
                UpdateSettings updateSettings = settings.getUpdateSettings();
                for (File outputDir : outputDirs) {
                    File outputFile = new File(outputDir, updatesFileName);
                    UpdateFileWriter.write(new UpdateDescriptorImpl(updateEntries, updateBaseUrl), outputFile, settings);
                }
                String baseDir;
                try {
                    // If resolving with true throws, the URL is read again with false, and that
                    // value is used only for the upload hint.
                    baseDir = updateSettings.getUpdatesUrl(true).trim();
                } catch (Exception e) {
                    baseDir = updateSettings.getUpdatesUrl(false).trim();
                }
                if (!baseDir.isEmpty()) {
                    log.log("Please upload " + Messages.highlight(updatesFileName) + " to " + Messages.hyperlink(baseDir, baseDir), false);
                    // An empty base URL means the media files are expected next to the descriptor.
                    String updateBaseDesc = updateBaseUrl.isEmpty() ? "the same directory." : Messages.hyperlink(updateBaseUrl, updateBaseUrl);
                    log.log("and upload all generated media files to " + updateBaseDesc, false);
                    log.log("", false);
                }
            }
        } catch (LauncherException e) {
            throw e;
        } catch (Throwable t) {
            throw new LauncherException(t);
        }
    }

    /**
     * Returns "" when no base URL is set. Otherwise the URL path must be empty or end with "/": a
     * path of /updates fails, while /updates/ passes. A malformed URL also fails.
     */
    public String getUpdateBaseUrl() throws LauncherException {
        UpdateSettings updateSettings = settings.getUpdateSettings();
        String updateBaseUrl = updateSettings.isBaseUrlSet() ? updateSettings.getBaseUrl(true).trim() : "";
        if (!updateBaseUrl.isEmpty()) {
            try {
                String urlPath = new URL(updateBaseUrl).getPath();
                if (!urlPath.isEmpty() && !urlPath.endsWith("/")) {
                    throw new LauncherException("The base URL for update installers \"" + updateBaseUrl + "\" does not have a trailing \"/\" character");
                }
            } catch (MalformedURLException e) {
                throw new LauncherException("The base URL for update installers \"" + updateBaseUrl + "\" is not a valid URL");
            }
        }
        return updateBaseUrl;
    }

    /**
     * Builds one media file up to its compression step, which is returned as a task and run later.
     * For test installers it requires an existing media file from an earlier build.
     */
    private CompressTask buildMediaFile(int index, BuildContext context) throws LauncherException, IOException, InterruptedException, JDOMException {
        ProgressCallback log = context.getProgressCallback();
        boolean testInstaller = options.getBuildType() == BuildType.TEST_INSTALLER;

        String mediaFileName = context.getMediaFile().getDisplayName(true);
        log.update("Media file '" + mediaFileName + "'", 0f);
        // Test installer builds do not indent, so the finally block ends a step only in the other
        // case.
        if (testInstaller) {
            log.log("For testing the installer, the first suitable media file is updated with all changes except for files.", false);
            log.log("Using media file '" + Messages.emphasize(mediaFileName) + "', to use a different media file, reorder the media files in the 'Media' step.", false);
            log.log("", false);
        } else {
            log.log("Creating media file '" + Messages.emphasize(mediaFileName) + "':", false);
            log.indent("  ");
        }
        try {
            // Each media file gets its own temp subdirectory, numbered by its position in the
            // build.
            File mediaSetDir = new File(tempDir, "set" + index);
            mediaSetDir.mkdirs();

            // The context stays installed on the project until execute's finally clears it, and
            // the output directory is resolved while it is set.
            settings.setCurrentContext(context);
            context.setTempDir(mediaSetDir);
            File outputDir = prepareOutputDirectory();
            if (testInstaller) {
                // The test installer must already exist in the output directory under the
                // context's file name.
                File installer = new File(outputDir, context.getFileName()).getCanonicalFile();
                if (!installer.exists()) {
                    log.log(Messages.error("The media file does not exist."), false);
                    log.log("", false);
                    log.log("The file " + Messages.highlight(installer.getPath()) + " could not be found.", false);
                    log.log("Please compile the media file '" + Messages.emphasize(mediaFileName) + "' first.", false);
                    throw new LauncherException(true);
                }
            } else {
                context.getSettingsSnapshot().applyDirectory(context.getDirectory());
            }

            context.prepareBuild();

            final ProgressRange progressRange;
            final float buildStart;
            // Segmented builds split progress: the segment listener gets the first 10% when
            // segment writing is enabled and 30% otherwise, and the build gets the rest.
            final boolean segmented = context.isSegmentable() && !options.isFullBuild() && !testInstaller;
            if (segmented) {
                final ProgressRange segmentProgress;
                if (segmentWriter.isEnabled()) {
                    segmentProgress = new ProgressRange(0f, 0.1f);
                    progressRange = new ProgressRange(0.1f, 1f);
                } else {
                    segmentProgress = new ProgressRange(0f, 0.3f);
                    progressRange = new ProgressRange(0.3f, 1f);
                }
                final SegmentWriter.Listener listener = segmentWriter.createListener(context.getDirectory(), context.getProgressCallback(), segmentProgress);
                context.setProgressListener(listener);
            } else {
                progressRange = new ProgressRange(0f, 1f);
            }

            log.update(null, progressRange.scale(0f));
            // When a signing configuration exists, the build portion starts at 10% of its range
            // instead of 0.
            if (context.getSigningConfig() != null) {
                buildStart = 0.1f;
                log.update(null, progressRange.scale(buildStart));
            } else {
                buildStart = 0f;
            }
            // The build fills the part of progressRange from buildStart to 0.9; compressMediaFile
            // later sets progress to 1.
            CompilationResult.Entry archiveTask = context.build(outputDir, reservedNames, new ProgressRange(buildStart, 0.9f, progressRange));

            checkCancelled();
            log.log("", false);
            return new CompressTask(archiveTask, outputDir, context, progressRange);
        } finally {
            // Matches the indent from the non-test branch above.
            if (!testInstaller) {
                log.endStep();
            }
        }
    }

    /**
     * Union of the "sys.ext." compiler variable names and the system properties with the longer
     * prefix shown below, both with their prefix removed; for example "sys.ext.certDir" becomes
     * "certDir".
     */
    public Set<String> getSystemExtensionNames() {
        final Set<String> names = getSettings().getCompilerVariables().getVariables()
                .stream()
                .map(VariableValue::getName)
                .filter(v -> v != null && v.startsWith("sys.ext."))
                .map(v -> v.substring("sys.ext.".length()))
                .collect(Collectors.toCollection(HashSet::new));
        String sysExtensionPropertyPrefix = "install4j.sys.ext.";
        names.addAll(System.getProperties()
                .stringPropertyNames()
                .stream()
                .filter(v -> v.startsWith(sysExtensionPropertyPrefix))
                .map(v -> v.substring(sysExtensionPropertyPrefix.length()))
                .collect(Collectors.toList()));
        return names;
    }

    /**
     * A defined compiler variable wins when it resolves to a non-null value; otherwise the
     * prefixed system property is used, and then the default. For example, "md5sums" checks
     * sys.ext.md5sums, then the property, then the default.
     */
    public String getExtensionValue(String variableName, String defaultValue) throws ConfigException {
        VariableLookup variableLookup = getSettings().getVariableLookup();
        String varName = "sys.ext." + variableName;
        String extValue = variableLookup.contains(varName) ? variableLookup.resolve("extension variable " + varName, varName) : null;
        if (extValue == null) {
            return System.getProperty(propertyPrefix + variableName, defaultValue);
        } else {
            return extValue;
        }
    }

    public boolean getExtensionBoolean(String variableName, boolean defaultValue) throws ConfigException {
        // Any text other than "true" in any letter case reads as false.
        return Boolean.parseBoolean(getExtensionValue(variableName, String.valueOf(defaultValue)));
    }

    /**
     * A value that is not an integer falls back to the default; for example, "abc" returns
     * defaultValue.
     */
    public int getExtensionInt(String variableName, int defaultValue) throws ConfigException {
        try {
            return Integer.parseInt(getExtensionValue(variableName, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Matches media file ids exactly, but only among selected media files when a selection exists.
     */
    private boolean hasMediaFileNamed(String id, Collection<MediaFile> mediaFiles) {
        for (MediaFile mediaFile : mediaFiles) {
            if (this.mediaFiles != null) {
                if (!this.mediaFiles.contains(mediaFile))
                    continue;
            }
            if (mediaFile.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private void checkJavaVersion() throws LauncherException {
        // Rejects projects whose minimum Java version is below 1.7.
        if (!VersionCheck.checkCompatible("1.7", settings.getBuildSettings().getJavaMinVersion(true))) {
            throw new LauncherException("The Java minimum version for the project must be 1.7 or higher.");
        }
    }

    /**
     * Each enabled merged project is opened to compare its application ID with the main project's;
     * a match only logs a warning.
     */
    private void warnDuplicateApplicationIds() throws IOException {
        String applicationId = settings.getBuildSettings().getApplicationId(true);
        for (ProjectRef mergedProjectConfig : settings.getIncludes().getRefs()) {
            if (mergedProjectConfig.isEnabled()) {
                String mergedApplicationId = settings.openMergedProject(mergedProjectConfig).getBuildSettings().getApplicationId(true);
                if (applicationId.equals(mergedApplicationId)) {
                    log.log(Messages.warning("[WARNING] The merged project \"" + mergedProjectConfig.getName(true) + "\" has the same application ID as the main project. This can lead to problems at runtime."), false);
                }
            }
        }
    }

    @Override
    protected String getTitle() {
        return "install4j";
    }

    private void logBuildSetup() throws LauncherException {
        // Must come before any use of tempDir, including the log line below.
        createTempDirs();

        log.log("", true);
        log.log("Directory for temporary media files is " + Messages.path(tempDir.toString()), true);

        if (options.getBuildType() == BuildType.DRY_RUN) {
            log.log("Dry run only. Media output directory is not checked.", true);
        }
    }

    /**
     * An output directory set on the application takes precedence over the project's media
     * directory. In dry runs the directory is neither created nor added to outputDirs, so no
     * listing or checksum files are written.
     */
    private File prepareOutputDirectory() throws LauncherException {
        String outputDirPath = Install4JApplication.getInstance().getMediaOutputDirectory();
        if (outputDirPath == null) {
            outputDirPath = resolvePath(settings.getBuildSettings().getMediaDir(true)).getPath();
        }
        File outputDir = new File(outputDirPath).getAbsoluteFile();

        if (options.getBuildType() != BuildType.DRY_RUN) {
            if (!outputDir.exists()) {
                if (!outputDir.mkdirs()) {
                    throw new LauncherException("Media file output directory " + outputDir.getPath() + " cannot be created.");
                } else {
                    log.log("Created media file output directory " + Messages.highlight(outputDir.getPath()), false);
                    log.log("", false);
                }
            }
            log.log("Directory for final media files is " + Messages.path(outputDir.toString()), true);
            outputDirs.add(outputDir);
        }

        return outputDir;
    }

    @Override
    protected void cleanup() {
        if (!options.isKeepTempFiles()) {
            StreamCopier.delete(tempDir);
        }
    }

    public SegmentWriter getSegmentWriter() {
        return segmentWriter;
    }

    /**
     * One row of the output listing: four tab-separated columns in the order given by the header
     * written in writeOutputFiles.
     */
    public static class OutputEntry {

        public OutputEntry(MediaFile mediaFile, File mediaFileFile) {
            this.mediaFile = mediaFile;
            this.file = mediaFileFile;
        }

        private MediaFile mediaFile;
        private File file;

        public void writeTo(PrintWriter outputFile) throws IOException {
            outputFile.print(mediaFile.getDisplayedId());
            outputFile.print("\t");
            outputFile.print(mediaFile.getId());
            outputFile.print("\t");
            outputFile.print(mediaFile.getDisplayName(true));
            outputFile.print("\t");
            // The canonical path can throw IOException, which propagates to writeOutputFiles.
            outputFile.print(file.getCanonicalPath());
            outputFile.println();
        }
    }

    /**
     * Turns byte counts from stream copying into scaled progress. For example, 25 of 100 bytes
     * reports progressRange.scale(0.25). It is an inner class so that each update can check for
     * cancellation.
     */
    public class ProgressForwarder implements StreamCopier.ProgressListener {

        private long bytesDone;
        private long totalBytes;
        private final ProgressCallback progress;
        private final ProgressRange progressRange;

        public ProgressForwarder(long totalBytes, ProgressCallback progress, ProgressRange progressRange) {
            this.totalBytes = totalBytes;
            this.progress = progress;
            this.progressRange = progressRange;
        }

        @Override
        public void progressPerformed(long len) throws InterruptedException {
            checkCancelled();
            bytesDone += len;
            progress.update(null, progressRange.scale(((float) bytesDone) / totalBytes));
        }
    }

    /**
     * Deferred compression of one built media file, run inline or on the pool; the result pairs
     * the context with the final file location.
     */
    private class CompressTask implements Callable<Pair<BuildContext, File>> {
        private final CompilationResult.Entry task;
        private final File targetDir;
        private final BuildContext context;
        private final ProgressRange progressRange;
        private final VariableResolver runtimeVariables;

        public CompressTask(CompilationResult.Entry task, File outputDir, BuildContext context, ProgressRange progressRange) {
            this.task = task;
            this.targetDir = outputDir;
            this.context = context;
            this.progressRange = progressRange;
            // Captured on the building thread, then installed on the project only while execute
            // runs.
            this.runtimeVariables = settings.getRuntimeVariables();
        }

        public boolean isNotarized() {
            // True only for signed archives that report themselves as notarized; this affects
            // sorting and thread counting.
            return task instanceof SignedArchive.Notarized && ((SignedArchive.Notarized) task).isNotarized();
        }

        public Pair<BuildContext, File> execute() throws Exception {
            ProgressCallback progressCallback = context.getProgressCallback();
            // The cast relies on the context's callback being the reporter created from the
            // ProgressTracker in execute.
            ProgressTracker.ProgressReporter reporter = (ProgressTracker.ProgressReporter) progressCallback;
            // When buffering takes effect, the output is shown once the task has finished, hence
            // the past-tense wording.
            boolean buffered = reporter.toggleBuffering(true);
            progressCallback.log((buffered ? "Compressed" : "Compressing") + " media file '" + Messages.emphasize(context.getMediaFile().getDisplayName(true)) + "':", false);
            context.getProject().setVariableResolver(runtimeVariables);
            try {
                final File mediaFile = compressMediaFile();
                return new Pair<BuildContext, File>(this.context, mediaFile);
            } finally {
                context.getProject().setVariableResolver(null);
            }
        }

        private File compressMediaFile() throws Exception {
            ProgressCallback log = context.getProgressCallback();

            log.indent("  ");

            // Produces the media file in the temp area, which is then moved into the output
            // directory.
            File initialMediaFile = task.call();

            File mediaFile = new File(targetDir, initialMediaFile.getName());
            boolean testInstaller = getOptions().getBuildType() == BuildType.TEST_INSTALLER;
            if (!testInstaller) {
                // If the target is not a writable directory, the file goes to an "install4j"
                // folder in the system temp directory, and a warning is logged.
                if (!targetDir.isDirectory() || !targetDir.canWrite()) {
                    File alternativeLocation = new File(System.getProperty("java.io.tmpdir"), "install4j");
                    alternativeLocation.mkdir();
                    log.log(Messages.warning("[WARNING] Cannot write to directory ") + Messages.highlight(targetDir.getPath()) + Messages.warning("."), false);
                    log.log(Messages.warning("[WARNING] Writing media file to ") + Messages.highlight(alternativeLocation.getPath()) + Messages.warning(" instead."), false);
                    log.log("", false);
                    mediaFile = new File(alternativeLocation, initialMediaFile.getName());
                }
                // In a dry run the file stays in the temp area, but it is still recorded below.
                if (options.getBuildType() == BuildType.DRY_RUN) {
                    log.log(Messages.emphasize("Dry run only.") + " Media file is not copied to final destination.", false);
                } else {
                    log.log("Moving media files to media directory " + Messages.path(mediaFile.getParentFile().getCanonicalPath()), false);
                    checkCancelled();
                    checksums.moveMediaFile(context, initialMediaFile, mediaFile, progressRange, targetDir);
                }
            }
            log.update(null, 1f);
            // Recorded for every outcome, including test installers and dry runs, so that the
            // listing and checksum data include the file.
            checksums.recordOutput(context, mediaFile, targetDir);

            return mediaFile;
        }

        @Override
        public Pair<BuildContext, File> call() throws Exception {
            return execute();
        }
    }

    /**
     * Java 9+ modes require both the media file's bundle config and the given Java info to be Java
     * 9 or later; a null javaInfo always gives OTHER. The install-only-if-necessary flag chooses
     * between the two modes.
     */
    public JavaTargetMode getJavaTargetMode(@Nullable JavaInfo javaInfo, @NotNull MediaFile javaMediaFile) {
        if (javaInfo != null && javaMediaFile.getJreBundleConfig().isJava9Plus() && javaInfo.isJava9Plus()) {
            final JreBundleConfig javaConfig = javaMediaFile.getJreBundleConfig();
            if (javaConfig instanceof JreBundleConfig) {
                if (javaConfig.isInstallOnlyIfNecessary()) {
                    return JavaTargetMode.JAVA9_PLUS_INSTALL_ONLY_IF_NECESSARY;
                } else {
                    return JavaTargetMode.JAVA9_PLUS_ALWAYS;
                }
            } else {
                return JavaTargetMode.JAVA9_PLUS_ALWAYS;
            }
        } else {
            return JavaTargetMode.OTHER;
        }
    }

    public boolean isPerMonitorDpiAwarenessForced() {
        return getExtensionBoolean("forcePerMonitorDpiAwareness", false);
    }

    /**
     * Needs checksum creation enabled in the project; the md5sums extension setting can turn it
     * off and defaults to true.
     */
    public boolean isMd5SumsEnabled() {
        return getSettings().getBuildSettings().isCreateChecksums() && getExtensionBoolean("md5sums", true);
    }

    /**
     * Same rule as isMd5SumsEnabled, using the sha256sums extension setting.
     */
    public boolean isSha256SumsEnabled() {
        return getSettings().getBuildSettings().isCreateChecksums() && getExtensionBoolean("sha256sums", true);
    }

    public enum JavaTargetMode {
        JAVA9_PLUS_ALWAYS,
        JAVA9_PLUS_INSTALL_ONLY_IF_NECESSARY,
        OTHER
    }

    public boolean isModularRuntime() {
        return getExtensionBoolean("modularRuntime", modularRuntimeDefault);
    }

    public Project getSettings() {
        return settings;
    }

    /**
     * Synchronized because compression threads may ask at the same time. The file, written once
     * into tempDir, holds a random UUID and a newline.
     */
    public synchronized File getBuildUuidFile() throws IOException {
        if (buildUuidFile == null) {
            File uuidFile = new File(tempDir, "build.uuid");
            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(uuidFile))) {
                String id = UUID.randomUUID().toString();
                os.write(id.getBytes(StandardCharsets.UTF_8));
                os.write('\n');
            }
            buildUuidFile = uuidFile;
        }
        return buildUuidFile;
    }

    public ProgressForwarder createProgressListener(long totalBytes, ProgressCallback progress, ProgressRange progressRange) {
        return new ProgressForwarder(totalBytes, progress, progressRange);
    }

    /**
     * Returns null when signing or macOS bundles are skipped, the host is not macOS, or neither
     * project notarization nor an application-level ID is set. The application-level ID takes
     * precedence over the project's. A missing ID or a cancelled password throws.
     */
    public NotarizationCredentials createNotarizationCredentials(String defaultPassword) throws LauncherException {
        final CodeSigningConfig signingConfig = settings.getBuildSettings().getCodeSigningConfig();
        boolean notarizationEnabled = signingConfig.isMacNotarize();
        String applicationAppleId = Install4JApplication.getInstance().getAppleId();
        if (!options.isSkipSigning() && !options.isSkipMacBundle() && BuildType.getHostPlatform().equals("macos") && (notarizationEnabled || applicationAppleId != null)) {
            String appleId = applicationAppleId != null ? applicationAppleId : signingConfig.getAppleId(true);
            if (appleId != null && !appleId.isEmpty()) {
                String password = getNotarizationPassword(defaultPassword);
                if (password != null) {
                    return new NotarizationCredentials(appleId, password);
                } else {
                    throw new LauncherException(true);
                }
            } else {
                throw new LauncherException("No Apple ID specified for notarization");
            }
        } else {
            return null;
        }
    }

    /**
     * With a GUI a dialog is shown. Without one, the application-supplied password is used, and if
     * there is none the console prompts.
     */
    protected String getNotarizationPassword(String defaultPassword) throws LauncherException {
        String appleIdPassword;
        if (application.isGuiAvailable()) {
            appleIdPassword = promptAppleIdPassword(defaultPassword);
        } else {
            String appleIdPasswordProperty = Install4JApplication.getInstance().getAppleIdPassword();
            if (appleIdPasswordProperty != null) {
                appleIdPassword = appleIdPasswordProperty;
            } else {
                appleIdPassword = askPasswordWithHelp("Notarization requires the AppleID app password.", "--apple-id-password", "appleIdPassword", "the app-specific password for your AppleID", null);
            }
        }
        return appleIdPassword;
    }

    /**
     * The validator rejects passwords that are empty or whitespace only and keeps the dialog open;
     * cancelling gives null.
     */
    private String promptAppleIdPassword(String defaultPassword) {
        return new PasswordDialog(GuiUtil.getCurrentParentWindow()).setMessage("Enter the app-specific password for notarization with your Apple ID. It will not be stored on disk.")
                .setInitialValue(defaultPassword)
                .setTitle("Enter Password")
                .setPasswordField(true)
                .setValidator((value, dlg) -> {
                    if (value.trim().isEmpty()) {
                        DialogUtil.showMessage(dlg, "Enter Password", "The password must not be empty", JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                    return true;
                }).showForResult();
    }

    /**
     * Signing must not be skipped, and Windows and macOS need their own signing switch on; any
     * other platform counts as enabled.
     */
    public boolean isPlatformEnabled(Platform platform) {
        if (options.isSkipSigning()) return false;
        CodeSigningConfig signingConfig = settings.getBuildSettings().getCodeSigningConfig();
        if (platform == Platform.WINDOWS && !signingConfig.isWindowsEnabled()) return false;
        if (platform == Platform.MACOS && !signingConfig.isMacEnabled()) return false;
        return true;
    }

    /**
     * Returns null for disabled platforms. A new keystore is created and unlocked only when the
     * cache has no matching one. Certificate directories and expiration are checked on every call,
     * cached or not.
     */
    public SignatureProvider getCodeSigningCertificate(Platform platform, ProgressCallback progress) throws LauncherException {
        if (!isPlatformEnabled(platform)) return null;
        try {
            CodeSigningConfig signingConfig = settings.getBuildSettings().getCodeSigningConfig();
            SignatureProvider keystore = findCachedCertificate(platform, signingConfig);
            if (keystore == null) {
                if (platform == Platform.WINDOWS) {
                    KeyStoreType type = signingConfig.getWindowsKeySource();
                    // Windows keystores come from the system store by serial number, a PKCS#11
                    // library slot and subject, or a PKCS#12 file.
                    switch (type) {
                        case WINDOWS:
                            keystore = new WindowsKeystore(signingConfig.getWindowsKeystoreIdentifier().getSerialNumber(true), "");
                            break;
                        case PKCS11:
                            keystore = new Pkcs11Keystore(this, resolveCertificateFile(signingConfig.getWindowsPkcs11Library(true)), signingConfig.getWindowsPkcs11Slot(), "", signingConfig.getPkcs11Identifier().getSubject(true));
                            break;
                        case PKCS12:
                            keystore = new CertificateSource(resolveCertificateFile(signingConfig.getWindowsPkcs12File(true)));
                            break;
                        default:
                            throw new RuntimeException(type.name());
                    }
                } else {
                    // Every platform other than Windows uses a PKCS#12 keystore, with certificate
                    // acceptance controlled by the macosAcceptAllCerts extension setting.
                    keystore = new MacKeystore(resolveCertificateFile(signingConfig.getMacPkcs12File(true)), getExtensionBoolean("macosAcceptAllCerts", false));
                }
                // Unlocking comes before caching, so only unlocked keystores enter the map.
                unlockCertificate(platform, keystore);
                certificates.put(platform, keystore);
                signedPlatforms.add(platform);
            }
            keystore.setCertificateDirs(getCertificateDirs(progress, platform));
            checkCertificateExpiration(keystore, progress);
            return keystore;
        } catch (KeystoreException | IOException | ConfigException e) {
            throw new LauncherException(e);
        }
    }

    /**
     * The certDir extension directory is added only if it exists as a directory; a bad value just
     * logs a warning. macOS also gets its own certificate directory.
     */
    private List<File> getCertificateDirs(ProgressCallback progress, Platform platform) {
        List<File> dirs = new ArrayList<File>();
        final String certDirName = getExtensionValue("certDir", "");
        if (!certDirName.isEmpty()) {
            File certDir = PathResolver.resolve(certDirName, getSettings());
            if (!certDir.isDirectory()) {
                progress.log(Messages.warning("[WARNING] sys.ext.certDir does not point to a directory"), false);
            } else {
                dirs.add(certDir);
            }
        }
        if (platform == Platform.MACOS) {
            dirs.add(MacBundleUtil.getMacCertDir());
        }
        return dirs;
    }

    /**
     * Keeps prompting until the keystore no longer needs a password. A failure message becomes the
     * next prompt's default: the GUI dialog's initial value, or a line printed on the console. A
     * null password ends the build.
     */
    public static void unlockCertificate(Platform platform, SignatureProvider keystore) throws LauncherException, KeystoreException {
        String defaultPassword = null;
        while (keystore.needsPassword()) {
            boolean property = false;
            final String password;
            if (Install4JApplication.getInstance().isGuiAvailable()) {
                password = promptKeyStorePassword(platform, defaultPassword);
            } else {
                Map<Platform, String> keyStorePasswords = Install4JApplication.getInstance().getKeyStorePasswords();
                String propertyPassword = keyStorePasswords.get(platform);
                if (propertyPassword != null) {
                    password = propertyPassword;
                    property = true;
                } else {
                    password = promptEncryptedKeyPassword(platform, defaultPassword);
                }
            }
            if (password == null) {
                throw new LauncherException(true);
            }
            try {
                keystore.unlock(password);
            } catch (SigningException e) {
                defaultPassword = e.getMessage();
                // A wrong password from the command-line setting fails at once, since retrying the
                // same value would loop forever.
                if (property) {
                    throw new LauncherException(defaultPassword + " The key store configured for " + platform.getName() + " code signing could not be decrypted, please check the " + platform.getCommandLineOption() + " command line option.");
                }
            }
        }
    }

    private void checkCertificateExpiration(SignatureProvider keyStore, ProgressCallback progress) throws LauncherException, KeystoreException {
        String expirationWarning = keyStore.getExpirationWarning();
        if (expirationWarning != null) {
            // The boolean system property read here turns an expiration warning into a build
            // failure.
            if (Boolean.getBoolean("install4j.failOnExpiration")) {
                throw new LauncherException(expirationWarning);
            } else {
                progress.log(Messages.warning("[WARNING] " + expirationWarning), false);
            }
        }
    }

    /**
     * Returns the cached keystore if it is already verified for this build. Otherwise it is
     * matched against the current configuration; on a mismatch the entry is removed so that
     * getCodeSigningCertificate builds a new one.
     */
    private SignatureProvider findCachedCertificate(Platform platform, CodeSigningConfig signingConfig) throws LauncherException, IOException {
        SignatureProvider keyStore = certificates.get(platform);
        if (keyStore == null) return null;
        if (signedPlatforms.contains(platform)) return keyStore;
        boolean existing = false;
        if (platform == Platform.WINDOWS) {
            KeyStoreType type = signingConfig.getWindowsKeySource();
            switch (type) {
                case WINDOWS:
                    if (keyStore instanceof WindowsKeystore) {
                        existing = ((WindowsKeystore) keyStore).matches(signingConfig.getWindowsKeystoreIdentifier().getSerialNumber(true), "");
                    }
                    break;
                case PKCS11:
                    if (keyStore instanceof Pkcs11Keystore) {
                        existing = ((Pkcs11Keystore) keyStore).matches(this, resolveCertificateFile(signingConfig.getWindowsPkcs11Library(true)), signingConfig.getWindowsPkcs11Slot(), "", signingConfig.getPkcs11Identifier().getSubject(true));
                    }
                    break;
                case PKCS12:
                    if (keyStore instanceof CertificateSource) {
                        File certificateFile = resolveCertificateFile(signingConfig.getWindowsPkcs12File(true));
                        existing = ((CertificateSource) keyStore).matches(certificateFile);
                    }
                    break;
                default:
                    // An unknown key source type fails with its name.
                    throw new RuntimeException(type.name());
            }
        } else {
            if (keyStore instanceof MacKeystore) {
                existing = ((MacKeystore) keyStore).matches(resolveCertificateFile(signingConfig.getMacPkcs12File(true)));
            }
        }
        if (existing) {
            signedPlatforms.add(platform);
            return keyStore;
        } else {
            certificates.remove(platform);
            return null;
        }
    }

    /**
     * Resolves against the project settings and requires the file to exist, which applies to
     * PKCS#11 library paths as well.
     */
    private File resolveCertificateFile(String certificatePath) throws LauncherException {
        final File certificateFile = PathResolver.resolve(certificatePath, settings);
        if (!certificateFile.exists()) {
            throw new LauncherException("The certificate file " + certificateFile.getPath() + " does not exist.");
        }
        return certificateFile;
    }

    /**
     * Returns null when the dialog is cancelled, which unlockCertificate treats as ending the
     * build.
     */
    public static String promptKeyStorePassword(Platform platform, String defaultPassword) {
        return new PasswordDialog(GuiUtil.getCurrentParentWindow()).setMessage("Enter the password for the " + platform.getName() + " key store. It will not be stored on disk.")
                .setInitialValue(defaultPassword)
                .setTitle("Enter Password").setPasswordField(true).showForResult();
    }

    private static String promptEncryptedKeyPassword(Platform platform, String defaultPassword) throws LauncherException {
        return askPasswordWithHelp("The private key is encrypted.", platform.getCommandLineOption(), platform.getGradlePropertyName(), "the password for the " + platform.getName() + " key store", defaultPassword);
    }

    /**
     * Prints the previous failure message if there is one, then a 78-dash banner naming the
     * command-line option and build-tool property that avoid the prompt. Cancelling at the console
     * ends the build.
     */
    private static String askPasswordWithHelp(String header, String option, String gradleProperty, String info, String defaultPassword) throws LauncherException {
        ConsoleImpl console = ConsoleImpl.getInstance();
        try {
            if (defaultPassword != null) {
                console.println(defaultPassword);
            }
            console.println(StringUtil.repeat("-", 78));
            console.println(header + " To avoid manual intervention, set the");
            console.println("\"" + option + "\" command line option or the ");
            console.println("\"" + gradleProperty + "\" gradle property or ant task attribute. ");
            console.println(StringUtil.repeat("-", 78));
            return console.askPassword("Enter " + info + ":", null);
        } catch (UserCanceledException e) {
            throw new LauncherException(true);
        }
    }

    public boolean isNoPublicJres() {
        // Defaults to false when the noPublicJres extension setting is absent or not "true".
        return getExtensionBoolean("noPublicJres", false);
    }

    public boolean isInstallerReadVmOptions() {
        // Defaults to false when the installerReadVmOptions extension setting is absent or not
        // "true".
        return getExtensionBoolean("installerReadVmOptions", false);
    }
}

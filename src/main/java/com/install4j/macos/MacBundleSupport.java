/*
 * Builds and signs macOS launchers, and holds the static helpers that the macOS media builders
 * share. GUI launchers go through createLauncher to a MacLauncher and are then signed by
 * signLauncher, which uses a BundleSigningHelper from createLauncherSigner. Other launcher types
 * become a generated script plus a vmoptions file. createSigningCallback returns an
 * ArchiveWriter.Processor that signs Mach-O entries and searches zip archives for binaries through
 * signJarContents, first copying any entry file that lies outside the build temp directory. Every
 * Mach-O signer is made by createMacSigner, whose digests, timestamping and notarization flag come
 * from JarConfig keys.
 */
package com.install4j.macos;

import com.welneria.internal.io.DigestingOutputStream;
import com.welneria.internal.io.FileUtil;
import com.welneria.internal.io.LineWriter;
import com.melmedor.BuildLogger;
import com.melmedor.errors.BuildException;
import com.melmedor.build.FileResolver;
import com.melmedor.launcher.ExecutableType;
import com.melmedor.launcher.ExecutableSettings;
import com.install4j.config.media.dmg.DmgEntry;
import com.google.common.primitives.UnsignedLongs;
import com.install4j.Install4JApplication;
import com.install4j.InstallerInfo;
import com.install4j.archive.ArchiveEntry;
import com.install4j.archive.ArchiveWriter;
import com.install4j.archive.SymlinkEntry;
import com.install4j.archive.FileEntry;
import com.install4j.archive.ArchiveVisitor;
import com.install4j.archive.signing.DigestStreamFactory;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.jrebundle.JarConfig;
import com.install4j.build.common.IconLoader;
import com.install4j.build.common.LogMessage;
import com.install4j.build.common.PathResolver;
import com.install4j.launcher.Platform;
import com.install4j.build.common.ResourceTree;
import com.install4j.build.common.VmOptionsWriter;
import com.install4j.build.macos.icons.IconFiles;
import com.install4j.build.script.InstallScriptWriter;
import com.install4j.config.NameProvider;
import com.install4j.config.beans.BeanConfig;
import com.install4j.config.executable.ExecutableBean;
import com.install4j.config.launcher.LauncherConfig;
import com.install4j.config.media.MediaFile;
import com.install4j.config.media.mac.MacArchiveFormat;
import com.install4j.config.media.macos.MacMediaFileConfig;
import com.install4j.config.media.dmg.DmgFileEntry;
import com.install4j.config.media.dmg.DmgSymlinkEntry;
import com.install4j.config.output.OutputRecorder;
import com.install4j.runtime.beans.applications.CustomApplication;
import com.install4j.runtime.installer.platform.macos.macho.FatMachoFile;
import com.install4j.runtime.installer.platform.win32.Common;
import com.install4j.codesign.CertificateSource;
import com.install4j.codesign.CodeSigningOptions;
import com.install4j.codesign.SignatureProvider;
import com.install4j.codesign.SigningContext;
import com.install4j.codesign.SigningException;
import com.install4j.signing.macos.BundleSigningHelper;
import com.install4j.codesign.macos.MachoCodeSigner;
import com.install4j.signing.macos.PatternMatcher;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Has no instance state: every member is static, and each call reads its settings from the
 * BuildContext or JarConfig passed in.
 */
public class MacBundleSupport {

    public static final String PLATFORM_NAME = "macos";
    public static final String PLATFORM_ID = "macos";
    public static final String PLATFORM_OS_NAME = "macosx";
    /**
     * Resolved through getMacFile and added only when a DMG has no configured top-level files.
     */
    private static final String DS_STORE_RESOURCE = "DS_Store.default";
    private static final String CERTS_DIR_NAME = "certs";
    public static final String APPLE_PARTITION_MAP = "applePartitionMap";
    /**
     * Default returned by getInstallerType when macInstallerType is not set.
     */
    public static final String DMG_TYPE = "dmg";
    public static final String TGZ_TYPE = "tgz";
    public static final String ISO_TYPE = "iso";

    /**
     * Returns the launcher file for GUI launchers and null for every other type. For GUI launchers
     * it builds and signs a MacLauncher, then writes a vmoptions file. For other types it
     * generates a script with InstallScriptWriter and writes launcher vmoptions, and for console
     * launchers it can also write a .command wrapper. launcherNameMap gains an entry from bundle
     * path to launcher file name only when the launcher has a bundle name.
     */
    public static File buildLauncher(LauncherConfig launcherConfig, BuildContext buildContext, SignatureProvider signatureProvider, boolean signAdhoc, List<String> launcherFileList, Map<String, String> launcherNameMap) throws BuildException {
        ExecutableSettings executable = launcherConfig.getMelmeDorConfig().getExecutable();
        JarConfig jarConfig = buildContext.getJarConfig();
        MediaFile configuration = buildContext.getMediaConfig();
        try {
            ResourceTree targetDir = buildContext.getOutputTree();
            String fileName = PathResolver.getLauncherFileName(launcherConfig, buildContext);
            // For a launcher file name "app" this gives "app.vmoptions"; it is added to
            // launcherFileList only in the non-GUI branch, and only when writeLauncherVmOptions
            // returns true.
            String vmOptionsFilename = fileName + ".vmoptions";
            if (executable.getType() == ExecutableType.GUI) {
                String extraOptions = "";
                // Extra options stay empty unless the media's executable bean is an
                // ExecutableBean.
                if (configuration.getExecutableBean() instanceof ExecutableBean) {
                    extraOptions = ((ExecutableBean) configuration.getExecutableBean()).getExtraOptions();
                }
                String macExecutableName;
                String uiFilename;
                // Both branches use the same executable name; only the visible file name and the
                // name map entry differ.
                if (PathResolver.hasBundleName(launcherConfig)) {
                    macExecutableName = executable.getFileName(true);
                    uiFilename = PathResolver.getBundleName(launcherConfig);
                    launcherNameMap.put(PathResolver.getBundlePath(launcherConfig),
                            PathResolver.getLauncherFileName(launcherConfig, buildContext));
                } else {
                    macExecutableName = executable.getFileName(true);
                    uiFilename = executable.getFileName(true);
                }

                // The last argument uses the same condition as signLauncher, so the launcher is
                // built for signing exactly when it will be signed, either with a certificate or
                // ad hoc.
                MacLauncher launcher = createLauncher(macExecutableName, uiFilename, launcherConfig, buildContext, targetDir, false, extraOptions, LauncherKind.LAUNCHER, signatureProvider != null || signAdhoc);
                signLauncher(launcher, signatureProvider, signAdhoc);
                // This writes to the output tree root under fileName + ".vmoptions", and in this
                // branch the name is not added to launcherFileList.
                new VmOptionsWriter(buildContext).writeVmOptions(buildContext.getOutputTree(), fileName + ".vmoptions", false);
                return launcher.getLauncherFile();
            } else {
                targetDir.addFile(fileName, new InstallScriptWriter(launcherConfig, buildContext).generate(buildContext.getTempDir()), true);

                if (new VmOptionsWriter(buildContext).writeLauncherVmOptions(buildContext.getOutputTree(), launcherConfig, fileName + ".vmoptions", false)) {
                    launcherFileList.add(vmOptionsFilename);
                }
                // The .command wrapper is written only for console launchers and only when
                // macGenerateCommandFiles is set, which defaults to false.
                if (executable.getType() == ExecutableType.CONSOLE && jarConfig.getBoolean("macGenerateCommandFiles", false)) {
                    String launcherCommandFile = fileName + ".command";
                    File cmdFile = File.createTempFile("mac", ".command", buildContext.getTempDir());
                    LineWriter writer = new LineWriter(new FileWriter(cmdFile));
                    // Changes into the wrapper's own directory so that the relative "./name" below
                    // resolves whatever the caller's working directory is; for fileName "bin/tool"
                    // the second line runs "./tool".
                    writer.println("cd \"`dirname \"$0\"`\"");
                    writer.println("./" + new File(fileName).getName());
                    writer.close();
                    targetDir.addFile(launcherCommandFile, cmdFile, true);
                }
                return null;
            }
        } catch (IOException e) {
            throw new BuildException(e);
        }
    }

    /**
     * Does nothing when signatureProvider is null, even if signAdhoc is true. An entitlements file
     * is attached only when macEntitlementsFile is non-blank, and it is resolved relative to the
     * launcher configuration. With signAdhoc the file is signed at once; otherwise the signing
     * action is handed to outputRecorder.record.
     */
    private static void signLauncherFile(SignatureProvider signatureProvider, boolean signAdhoc, File file, LauncherConfig launcherConfig, OutputRecorder outputRecorder, BuildContext buildContext) throws SigningException, IOException {
        if (signatureProvider != null) {
            // The provider must be a CertificateSource, otherwise this cast throws
            // ClassCastException.
            MachoCodeSigner signer = createMacSigner((CertificateSource) signatureProvider, buildContext);
            String entitlements = buildContext.getJarConfig().getString("macEntitlementsFile", "");
            if (entitlements != null && entitlements.trim().length() > 0) {
                signer.setEntitlements(FileResolver.resolveFile(entitlements, launcherConfig));
            }
            if (signAdhoc) {
                signer.sign(file);
            } else {
                outputRecorder.record(() -> signer.sign(file));
            }
        }
    }

    /**
     * Skips signing only when there is no provider and ad-hoc signing is off. A null provider with
     * isAdhoc logs "(adhoc)" and still passes null to MacLauncher.sign together with the bundle
     * helper.
     */
    public static void signLauncher(MacLauncher launcher, SignatureProvider signatureProvider, boolean isAdhoc) throws BuildException, IOException {
        if (signatureProvider != null || isAdhoc) {
            launcher.getBuildContext().getBuildLogger().log("Signing launcher" + (signatureProvider == null ? " (adhoc)" : ""), false);
            launcher.sign(signatureProvider, MacBundleSupport.createLauncherSigner(launcher));
        }
    }

    /**
     * The default launcher is built straight into targetDir; other launchers go into the directory
     * PathResolver derives for them. Uninstaller files go to "<bundle>/.install4j" under targetDir
     * for the default launcher, and to ".install4j" at the targetDir root otherwise.
     */
    public static MacLauncher createLauncher(String macExecutableName, String executableName, LauncherConfig launcherConfig, BuildContext buildContext, ResourceTree targetDir, boolean defaultLauncher, String extraOptions, LauncherKind launcherKind, boolean sign) throws IOException, BuildException {
        MacLauncher launcher = new MacLauncher(macExecutableName, executableName, MacLauncher.getMode(defaultLauncher), extraOptions, launcherConfig, buildContext, launcherKind);
        ResourceTree dir = targetDir;
        if (!defaultLauncher) {
            dir = PathResolver.getLauncherDirectory(launcherConfig, buildContext, targetDir);
        }
        launcher.build(dir, buildContext.getOutputTree(), sign);

        ResourceTree uninstDataDir;
        if (defaultLauncher) {
            uninstDataDir = targetDir.getDirectory(launcher.getBundleName() + "/" + ".install4j");
        } else {
            uninstDataDir = targetDir.getDirectory(".install4j");
        }
        PathResolver.addUninstallerFiles(launcherConfig, true, uninstDataDir::putFile);
        return launcher;
    }

    /**
     * Picks the icon in this order: an explicit icns path, then an icns file generated from the
     * custom icon images, then the default icon. A custom icon is stored as .install4j/icons/<used
     * executable directory>/<resolved executable name>.icns, so an executable resolving to
     * "uninstall" yields "uninstall.icns". Without a custom icon, or with an empty image list, the
     * default is stored as .install4j/icons/app.icns.
     */
    static void writeAppIcon(BeanConfig bean, ResourceTree macOSDirectory,
                             BuildContext buildContext) throws IOException {
        // The bean must instantiate to a CustomApplication, otherwise this cast throws
        // ClassCastException.
        CustomApplication customApplication = (CustomApplication) bean.getOrInstantiateBean();
        File icnsFile = null;
        if (customApplication.isUseCustomIcon()) {
            if (MacBundleUtil.getIcnsPath(customApplication) != null) {
                icnsFile = FileResolver.resolveFile(MacBundleUtil.getIcnsPath(customApplication), bean);
            } else {
                List images = IconLoader.loadImages(customApplication.getCustomIconImageFiles(), bean);
                if (!images.isEmpty()) {
                    icnsFile = File.createTempFile("gen", ".icns", buildContext.getTempDir());
                    IconFiles.writeIcns(icnsFile, images);

                    // If the largest image is 64 pixels high, maxSize is 64 and two warnings are
                    // logged, but the generated icon is still used.
                    int maxSize = IconFiles.getMaxSize(icnsFile);
                    if (maxSize < 128) {
                        BuildLogger logger = buildContext.getBuildLogger();
                        logger.log(LogMessage.warning("[WARNING] The biggest icon for "+bean.getFixedName(true)+" is " + maxSize + " pixels high under macOS."), false);
                        logger.log(LogMessage.warning("Please add at least a 128x128 format in the icon configuration."), false);
                    }
                }
            }
        }

        ResourceTree iconDir = macOSDirectory.getDirectory(".install4j/icons");
        if (icnsFile != null) {
            NameProvider nameProvider = new NameProvider(buildContext.getProject());
            String exeName = nameProvider.toFileName(nameProvider.resolve(customApplication.getExecutableName()));
            iconDir.getDirectory(customApplication.getUsedExecutableDirectory()).putFile(exeName + ".icns", icnsFile);
        } else {
            iconDir.putFile("app.icns", MacLauncher.getDefaultIcon());
        }
    }

    /**
     * @return the certs directory inside the macOS folder
     */
    public static File getCertsDir() {
        return new File(new File(Install4JApplication.getInstance().getInstallationDirectory(), PLATFORM_NAME), CERTS_DIR_NAME);
    }

    /**
     * Seals the launcher's Resources tree in both signing modes, plus the contents-level
     * vmoptions.txt under V2 only when that file exists. The digest comes from the macDigest
     * setting through getDigest.
     */
    static BundleSigningHelper createLauncherSigner(MacLauncher launcher) throws IOException {
        BundleSigningHelper bundleSigner = new BundleSigningHelper(launcher.getBuildContext().getTempDir(), getDigest(launcher.getBuildContext()));
        bundleSigner.addTree(launcher.getResources(), "Resources", BundleSigningHelper.SignMode.BOTH);
        ResourceTree vmOptionsTree = launcher.getContents().findChild("vmoptions.txt");
        if (vmOptionsTree != null) {
            bundleSigner.addFile(vmOptionsTree.getFile(), "vmoptions.txt", BundleSigningHelper.SignMode.V2);
        }
        return bundleSigner;
    }

    /**
     * Adds each configured top-level entry to the archive. A regular file is stored under its name
     * in the DMG with FILE_MODE; a directory or missing path only logs a warning and is skipped. A
     * symlink entry is stored with mode 511, which is octal 0777.
     */
    static void addTopLevelFiles(MacMediaFileConfig configuration, BuildLogger buildLogger, ArchiveWriter archiveStream, MacArchiveFormat macFileType) throws IOException, InterruptedException {
        for (DmgEntry fileSpecification : configuration.getTopLevelFiles()) {
            if (fileSpecification instanceof DmgFileEntry) {
                DmgFileEntry topLevelFile = (DmgFileEntry) fileSpecification;
                File file = FileResolver.resolveFile(topLevelFile.getLocation(true), configuration);
                if (file.isFile()) {
                    archiveStream.addEntry(new FileEntry(topLevelFile.getNameInDmg(true), ResourceTree.FILE_MODE, file));
                } else if (file.isDirectory()) {
                    buildLogger.log(LogMessage.warning("[WARNING] top level file " + file + " is a directory."), false);
                } else {
                    buildLogger.log(LogMessage.warning("[WARNING] top level file " + file + " does not exist."), false);
                }
            } else if (fileSpecification instanceof DmgSymlinkEntry) {
                archiveStream.addEntry(new SymlinkEntry(fileSpecification.getNameInDmg(true), 511, ((DmgSymlinkEntry) fileSpecification).getPath(true)));
            }
        }

        // The bundled default .DS_Store is added only when no top-level entries are configured,
        // the format is DMG and the resource file exists.
        if (configuration.getTopLevelFiles().isEmpty() && macFileType == MacArchiveFormat.DMG && getMacFile(DS_STORE_RESOURCE).isFile()) {
            buildLogger.log("Adding default .DS_Store", true);
            archiveStream.addEntry(new FileEntry(".DS_Store", ResourceTree.FILE_MODE, getMacFile(DS_STORE_RESOURCE)));
        }
    }

    /**
     * Parses the id as an unsigned hexadecimal number: "FF" gives 255, and "ffffffffffffffff"
     * gives -1 because all 64 bits are set. An unparsable id logs a warning and falls back to a
     * random long, so the result then changes from build to build.
     */
    static long parseVolumeId(String volumeId, BuildLogger buildLogger) {
        long timestamp;
        try {
            timestamp = UnsignedLongs.parseUnsignedLong(volumeId, 16);
        } catch (NumberFormatException ex) {
            buildLogger.log(LogMessage.warning("[WARNING] volume id " + volumeId + " cannot be parsed."), false);
            timestamp = new Random().nextLong();
        }
        return timestamp;
    }

    /**
     * Returns null when there is no provider, so callers must handle a null factory. The signer's
     * identifier is set to sectionId, and its hash algorithm comes from macDigest.
     */
    public static DigestStreamFactory createDmgSignatureStream(SignatureProvider signatureProvider, String sectionId, BuildContext buildContext) throws BuildException {
        if (signatureProvider == null) {
            return null;
        }
        try {
            final CodeSigningOptions signatureDigest = getDigest(buildContext);
            final MachoCodeSigner codeSigner = createMacSigner((CertificateSource) signatureProvider, buildContext);
            codeSigner.setIdentifier(sectionId);

            return new DigestStreamFactory() {
                // Set by wrap and read by createSignature, so wrap must run first; otherwise
                // digest is null and createSignature throws NullPointerException. Each wrap call
                // replaces the digest, so only the bytes of the most recently wrapped stream are
                // signed.
                private MessageDigest digest = null;

                @Override
                public byte[] createSignature(long archiveSize) throws IOException {
                    try {
                        buildContext.getBuildLogger().log("Signing DMG", false);
                        // digest() completes the hash over everything written through the wrapped
                        // stream and resets the MessageDigest.
                        return codeSigner.buildSignature(archiveSize, digest.digest());
                    } catch (SigningException e) {
                        throw new IOException(e);
                    }
                }

                @Override
                public OutputStream wrap(OutputStream out) throws IOException {
                    try {
                        digest = MessageDigest.getInstance(signatureDigest.getAlgorithm());
                        return new DigestingOutputStream(out, digest);
                    } catch (NoSuchAlgorithmException e) {
                        throw new IOException(e);
                    }
                }
            };
        } catch (SigningException e) {
            throw new BuildException(e);
        }
    }

    /**
     * Reads macDigest and falls back to the SHA2 option's id when the key is absent.
     */
    public static CodeSigningOptions getDigest(BuildContext context) {
        String defaultDigest = CodeSigningOptions.SHA2.getId();
        return CodeSigningOptions.fromId(context.getJarConfig().getString("macDigest", defaultDigest));

    }

    public static MachoCodeSigner createMacSigner(@Nullable CertificateSource certificateSource, BuildContext buildContext) throws SigningException {
        JarConfig jarConfig = buildContext.getJarConfig();
        // The signature digest comes from its own key, macSignatureDigest, which is separate from
        // the hash digest returned by getDigest; both default to SHA2.
        CodeSigningOptions signatureDigest = CodeSigningOptions.fromId(jarConfig.getString("macSignatureDigest", CodeSigningOptions.SHA2.getId()));
        return new MachoCodeSigner(certificateSource, getDigest(buildContext), signatureDigest,
                createTimestamper(jarConfig), isNotarizationEnabled(jarConfig));
    }

    /**
     * Defaults to true. It gates createSigningCallback, MacLauncherBuilder.writeMedia signing and
     * isSigningEnabled.
     */
    public static boolean isNotarizationEnabled(JarConfig jarConfig) {
        return jarConfig.getBoolean("prepareNotarization", true);
    }

    /**
     * Ad-hoc signing defaults to on when macSignAdhoc is absent.
     */
    static boolean isAdhocSigning(JarConfig jarConfig) {
        return jarConfig.getBoolean("macSignAdhoc", true);
    }

    /**
     * With macTimestamp on (the default), this uses the configured or default timestamp URL and
     * allows 1 attempt in console mode or 3 otherwise. With it off, the context carries a null
     * URL.
     */
    private static SigningContext createTimestamper(JarConfig jarConfig) {
        if (jarConfig.getBoolean("macTimestamp", true)) {
            int attempts = Install4JApplication.getInstance().isConsoleMode() ? 1 : 3;
            String url = jarConfig.getString("macTimestampUrl", "http://timestamp.apple.com/ts01");
            return new SigningContext(url, 10, attempts);
        }
        return new SigningContext(null, 1, 3);
    }

    /**
     * Resolves to <installation directory>/macos/<filename> without checking that the file exists.
     */
    public static File getMacFile(String filename) {
        File macDir = new File(Install4JApplication.getInstance().getInstallationDirectory(), PLATFORM_NAME);
        return new File(macDir, filename);
    }

    public static File getInstall4jFile() {
        return getMacFile("install4j");
    }

    /**
     * Always returns exactly two files, for library indexes 0 and 1.
     */
    public static List<File> getMacLibraries() {
        List<File> result = new ArrayList<File>();
        for (int i = 0; i < 2; i++) {
            result.add(getMacFile(Common.getMacLibraryFilename(i)));
        }
        return result;
    }

    /**
     * Applies only to installer ids starting with "macos-"; every other installer gets baseFilter
     * unchanged. The gzip tar is scanned until Contents/Home/bin/java is found, or to its end, and
     * the layout found decides which prefix is stripped. For example, "Contents/Home/lib/modules"
     * maps to "lib/modules" in the current layout, and "Contents/Home/jre/bin/java" maps to
     * "bin/java" in the nested layout.
     */
    public static ArchiveVisitor.Filter createJreEntryFilter(ArchiveVisitor.Filter baseFilter, InstallerInfo installerInfo) throws BuildException {
        if (installerInfo.getId().startsWith("macos-")) {
            // bundles without Contents/Home/bin/java keep the runtime in a nested jre directory
            boolean oldStyleJre = true;
            try (TarArchiveInputStream inputStream = new TarArchiveInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(installerInfo.getFile()))))) {
                TarArchiveEntry tarEntry = inputStream.getNextTarEntry();
                while (tarEntry != null) {
                    if (tarEntry.getName().equals("Contents/Home/bin/java")) {
                        oldStyleJre = false;
                        break;
                    }
                    tarEntry = inputStream.getNextTarEntry();
                }
            } catch (IOException ex) {
                throw new BuildException("macOS JRE bundle could not be read: " + ex.toString(), ex);
            }
            final String stripDir = oldStyleJre ? "Contents/Home/jre/" : "Contents/Home/";
            final int length = stripDir.length();

            return jrePath -> {
                String path = baseFilter.check(jrePath);
                // Paths rejected by baseFilter, paths outside the prefix, and the prefix directory
                // itself (length equal, not greater) all map to null and are excluded.
                if (path != null && path.length() > length && path.startsWith(stripDir)) {
                    return path.substring(length);
                }
                return null;
            };

        } else {
            return baseFilter;
        }
    }

    /**
     * Matches native library names, including versioned ones such as "libx.dylib.2" through the
     * ".dylib." check, and any entry with an execute bit set; octal 0111 covers the owner, group
     * and other execute bits.
     */
    static Predicate<ArchiveEntry> getDylibPredicate() {
        return entry -> {
            String fileName = entry.getPath();
            return fileName.endsWith(".dylib") || fileName.contains(".dylib.") ||
                    fileName.endsWith(".jnilib") || fileName.endsWith(".so") || (entry.getMode() & 0111) != 0;
        };
    }


    /**
     * An entry matches when its normalized file is not in excludePathPrefixes and its file name
     * matches one of the macAdditionalBinaries patterns. Set membership is tested by equality of
     * the normalized File.
     */
    static Predicate<ArchiveEntry> getExcludedFilter(JarConfig jarConfig, Set<File> excludePathPrefixes) {
        final List<String> excludedPatterns = jarConfig.getProjectConfig().getInstallerSettings().getCodeSigningConfig().getMacAdditionalBinaries();
        return archiveEntry -> !excludePathPrefixes.contains(FileUtil.normalize(archiveEntry.getFile())) && matchesAnyPattern(excludedPatterns, archiveEntry);
    }

    /**
     * An entry matches when its file name matches one of the searched-jar patterns.
     */
    static Predicate<ArchiveEntry> getIncludedFilter(JarConfig jarConfig) {
        final List<String> includePatterns = jarConfig.getProjectConfig().getInstallerSettings().getCodeSigningConfig().getMacSearchedJars();
        return archiveEntry -> matchesAnyPattern(includePatterns, archiveEntry);
    }

    /**
     * Tests only the entry's file name, not its full path; an empty pattern list matches nothing.
     */
    private static boolean matchesAnyPattern(List<String> patterns, ArchiveEntry archiveEntry) {
        String fileName = archiveEntry.getFileName();
        for (String pattern : patterns) {
            if (PatternMatcher.matches(pattern, fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null unless notarization is enabled and a macOS signing certificate is configured.
     * The returned callback handles each regular file. A non-.class Mach-O file accepted by
     * oldToNewEntryFilter is copied to the temp directory if needed and signed. Otherwise, if
     * useArchiveSignPredicate accepts the entry and it starts with a zip signature, its contents
     * are searched recursively by signJarContents.
     */
    @Nullable
    static ArchiveWriter.Processor createSigningCallback(BuildContext context,
                                               Predicate<ArchiveEntry> useArchiveSignPredicate,
                                               Predicate<ArchiveEntry> oldToNewEntryFilter) throws BuildException {

        ArchiveWriter.Processor archiveEntryCallback = null;

        JarConfig jarConfig = context.getJarConfig();
        if (isNotarizationEnabled(jarConfig)) {
            BuildLogger buildLogger = context.getBuildLogger();
            SignatureProvider signatureProvider = getSignatureProvider(context);
            if (signatureProvider != null) {
                try {
                    MachoCodeSigner codeSigner = MacBundleSupport.createMacSigner((CertificateSource) signatureProvider, context);

                    archiveEntryCallback = (archiveEntry, addedFile) -> {
                        String origPath = archiveEntry.getPath();
                        try {
                            if (archiveEntry.getFile().isFile()) {
                                if (!origPath.endsWith(".class") && oldToNewEntryFilter.test(archiveEntry) && FatMachoFile.isAnyMacho(archiveEntry.getFile().toPath())) {
                                    // ensureInTempDir also repoints archiveEntry to the copy, so
                                    // the signed copy is what gets archived and the source file
                                    // stays unchanged.
                                    File tmpFile = ensureInTempDir(context, archiveEntry);

                                    buildLogger.log("Signing " + origPath, false);
                                    // One signer is shared by every entry, so the identifier has
                                    // to be set just before each sign call.
                                    codeSigner.setIdentifier(archiveEntry.getFileName());
                                    codeSigner.sign(tmpFile);
                                } else if (useArchiveSignPredicate.test(archiveEntry)) {

                                    ArchiveEntry currentArchiveEntry = archiveEntry;
                                    File originalFile = null;
                                    // When the added file maps to an original in
                                    // context.getOriginalFiles, that original is scanned in place
                                    // of the processed file.
                                    if (addedFile != null && context.getOriginalFiles() != null) {
                                        originalFile = context.getOriginalFiles().get(addedFile);
                                        if (originalFile != null) {
                                            currentArchiveEntry = new FileEntry(archiveEntry.getPath(), archiveEntry.getMode(), originalFile);
                                        }
                                    }
                                    if (isZipArchive(currentArchiveEntry.getFile().toPath())) {
                                        File tmpFile = ensureInTempDir(context, currentArchiveEntry);
                                        buildLogger.log("Searching " + origPath + " for binaries", false);
                                        if (signJarContents(tmpFile, context, oldToNewEntryFilter, useArchiveSignPredicate, codeSigner)) {
                                            // The entry is repointed only when an original exists
                                            // and something was signed. With no original,
                                            // ensureInTempDir has already repointed archiveEntry
                                            // itself; if nothing changed, the entry keeps its
                                            // current file.
                                            if (originalFile != null) {
                                                File obfuscatedFile = reobfuscate(currentArchiveEntry.getFile(), originalFile, context.getTempDir(), buildLogger);
                                                if (obfuscatedFile != null) {
                                                    archiveEntry.setFile(obfuscatedFile);
                                                } else {
                                                    archiveEntry.setFile(currentArchiveEntry.getFile());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (IOException | RuntimeException ex) {
                            buildLogger.log(LogMessage.error("Error signing " + origPath), false);
                            // Errors are logged with the entry's path first. IOException and
                            // runtime errors are rethrown unchanged, while signing and build
                            // errors are wrapped in RuntimeException.
                            throw ex;
                        } catch (SigningException | BuildException ex) {
                            buildLogger.log(LogMessage.error("Error signing " + origPath), false);
                            throw new RuntimeException(ex);
                        }
                    };
                } catch (SigningException ex) {
                    throw new BuildException(ex);
                }
            }
        }
        return archiveEntryCallback;
    }

    /**
     * Mounts the zip as a zip file system through a jar: URI so entries can be replaced in place;
     * the rewritten archive is completed when the file system closes. Each Mach-O entry is copied
     * out to a temp file, signed and copied back. Each nested zip accepted by
     * useArchiveSignPredicate is copied out, handled recursively and written back only if it
     * changed. Returns true when any entry was rewritten.
     */
    private static boolean signJarContents(File tmpJarFile, BuildContext context, Predicate<ArchiveEntry> oldToNewEntryFilter,
                                           Predicate<ArchiveEntry> useArchiveSignPredicate, MachoCodeSigner codeSigner) throws IOException, SigningException {
        BuildLogger buildLogger = context.getBuildLogger();
        boolean changed = false;
        try (
                FileSystem jarFileSystem = FileSystems.newFileSystem(URI.create("jar:" + tmpJarFile.toURI()), Collections.emptyMap())) {
            for (Path rootDirectory : jarFileSystem.getRootDirectories()) {
                // Paths are gathered into a list first, so entries are not replaced while the
                // directory walk is still running.
                List<Path> paths = Files.walk(rootDirectory)
                        .filter(p -> !p.toString().endsWith(".class") && Files.isRegularFile(p))
                        .collect(Collectors.toList());
                for (Path path : paths) {
                    // The predicates see only the entry's base name, mode 0644 and the outer jar
                    // as the file, so no check that relies on execute bits or the full inner path
                    // can match here.
                    ArchiveEntry archiveEntry = new FileEntry(path.getFileName().toString(), 0644, tmpJarFile);
                    if (oldToNewEntryFilter.test(archiveEntry) && FatMachoFile.isAnyMacho(path)) {
                        File tmpFile = File.createTempFile("sign", ".bin", context.getTempDir());
                        Files.copy(path, tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        buildLogger.log("Signing " + path.toString(), false);
                        codeSigner.setIdentifier(path.getFileName().toString());
                        codeSigner.sign(tmpFile);
                        // Copying back into a path of the zip file system replaces that entry
                        // inside the jar.
                        Files.copy(tmpFile.toPath(), path, StandardCopyOption.REPLACE_EXISTING);
                        tmpFile.delete();
                        changed = true;
                    } else {
                        if (useArchiveSignPredicate.test(archiveEntry)) {
                            if (isZipArchive(path)) {
                                File tmpJarCopy = File.createTempFile("sign", ".jar", context.getTempDir());
                                Files.copy(path, tmpJarCopy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                if (signJarContents(tmpJarCopy, context, oldToNewEntryFilter, useArchiveSignPredicate, codeSigner)) {
                                    Files.copy(tmpJarCopy.toPath(), path, StandardCopyOption.REPLACE_EXISTING);
                                    changed = true;
                                }
                                tmpJarCopy.delete();
                            }
                        }
                    }
                }
            }
        }
        return changed;
    }

    private static boolean isZipArchive(Path path) throws IOException {
        // Files shorter than two bytes are rejected up front, because readShort would otherwise
        // throw EOFException.
        if (Files.size(path) < 2) {
            return false;
        }
        try (DataInputStream in = new DataInputStream(Files.newInputStream(path, StandardOpenOption.READ))) {
            // "PK" signature at the start of zip files
            return in.readShort() == 0x504b;
        }
    }

    /**
     * Files whose canonical path starts with the temp directory's canonical path are returned as
     * they are and signed in place. Any other file is copied into the temp directory, and the
     * entry is repointed to that copy so the signing step never writes to it.
     */
    @NotNull
    private static File ensureInTempDir(BuildContext context, ArchiveEntry archiveEntry) throws IOException {
        File origFile = archiveEntry.getFile();
        File tmpDir = context.getTempDir();
        if (!origFile.getCanonicalPath().startsWith(tmpDir.getCanonicalPath())) {
            File tmpFile = File.createTempFile("sign", ".bin", tmpDir);
            FileUtil.copyFile(origFile, tmpFile);
            archiveEntry.setFile(tmpFile);
            return tmpFile;
        }
        return origFile;
    }

    /**
     * The key store macOS files are signed with; null when macOS signing is off.
     */
    @Nullable
    static SignatureProvider getSignatureProvider(BuildContext context) throws BuildException {
        try {
            // A LauncherException from the builder is rethrown as a BuildException.
            return context.getBuilder().getCodeSigningCertificate(Platform.MACOS, context.getBuildLogger());
        } catch (com.melmedor.errors.LauncherException e) {
            throw new BuildException(e);
        }
    }

    /**
     * Applies the build's processing of originalFile to its signed copy and returns the result.
     * This program passes the project's files on unprocessed, so the signed copy is the result.
     */
    private static File reobfuscate(File signedFile, File originalFile, File tempDir, BuildLogger buildLogger) throws BuildException {
        return signedFile;
    }

    /**
     * Returns the macInstallerType setting, or "dmg" when it is absent; TGZ_TYPE and ISO_TYPE are
     * the other type constants.
     */
    public static String getInstallerType(JarConfig jarConfig) {
        return jarConfig.getString("macInstallerType", DMG_TYPE);
    }
}

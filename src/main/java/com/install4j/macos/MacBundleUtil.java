package com.install4j.macos;

import com.install4j.api.beans.ExternalFile;
import com.install4j.archive.ArchiveWriter;
import com.install4j.archive.FileEntry;
import com.install4j.archive.signing.DigestStreamFactory;
import com.install4j.build.common.ResourceTree;
import com.install4j.codesign.CertificateSource;
import com.install4j.codesign.CodeSigningOptions;
import com.install4j.codesign.SignatureProvider;
import com.install4j.codesign.SigningException;
import com.install4j.codesign.macos.MachoCodeSigner;
import com.install4j.config.beans.ApplicationConfig;
import com.install4j.config.launcher.LauncherConfig;
import com.install4j.config.media.MediaFile;
import com.install4j.config.media.mac.MacArchiveFormat;
import com.install4j.config.media.macos.MacBundleArchiveMedia;
import com.install4j.config.media.macos.MacBundleMedia;
import com.install4j.config.media.macos.MacFolderArchiveMedia;
import com.install4j.config.media.macos.MacFolderMedia;
import com.install4j.config.media.macos.MacMediaFileConfig;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.jdkdownload.InstallerMediaBuilder;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.install4j.jdkdownload.macos.MacMediaFile;
import com.install4j.runtime.installer.platform.macos.macho.FatMachoFile;
import com.install4j.gui.views.installer.configtree.GenericApplication;
import com.install4j.jrebundle.JarConfig;
import com.install4j.media.components.ComponentsBuilder;
import com.install4j.media.components.MediaComponent;
import com.install4j.signing.KeystoreException;
import com.install4j.signing.macos.BundleSigningHelper;
import com.melmedor.ProgressCallback;
import com.melmedor.errors.BuildException;
import com.melmedor.errors.LauncherException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * The macOS helpers as the media files use them, with the build's settings; most delegate to
 * {@link MacBundleSupport}.
 */
public final class MacBundleUtil {
    private MacBundleUtil() {
    }

    /**
     * The build of a macOS media file of the project.
     */
    public static BuildContext createMedia(MediaFile mediaFile, MediaFileBuilder builder) {
        if (mediaFile instanceof MacBundleMedia) {
            return new MacSingleBundleMedia((MacBundleMedia) mediaFile, builder);
        } else if (mediaFile instanceof MacFolderMedia) {
            return new MacDmgMediaBase(mediaFile, builder) {
            };
        } else if (mediaFile instanceof MacBundleArchiveMedia) {
            return new MacLauncherBuilder((MacBundleArchiveMedia) mediaFile, new JarConfig(builder));
        } else if (mediaFile instanceof MacFolderArchiveMedia) {
            return new MacArchiveMediaBase(mediaFile, builder) {
            };
        }
        throw new IllegalArgumentException("Media files of the type " + mediaFile.getTypeName() + " cannot be built.");
    }

    /**
     * Adds the project's distribution files to the installation the context collects.
     */
    public static void addInstallationFiles(BuildContext context) throws LauncherException, IOException, InterruptedException {
        MediaComponent root = MediaComponent.createRoot();
        new ComponentsBuilder(false, false, context, null, context.getBuilder().getOptions())
                .build(root.getDirectory(".install4j"), context.getProject().getDistributionFiles(), Collections.emptyList(), Collections.emptyList(), null);
        context.getOutputTree().addComponent(root);
    }

    /**
     * The path of the ICNS file among an application's custom icon files; null if there is
     * none, then an ICNS file is made from the images.
     */
    @Nullable
    public static String getIcnsPath(GenericApplication application) {
        if (application.getCustomIconImageFiles() != null) {
            for (ExternalFile file : application.getCustomIconImageFiles()) {
                if (file.getPath().toLowerCase(Locale.ROOT).endsWith(".icns")) {
                    return file.getPath();
                }
            }
        }
        return null;
    }

    /**
     * Whether the program's native macOS launcher is there and the build does not leave out the
     * macOS bundles; without it, no application bundle can be built and nothing is signed.
     */
    public static boolean isNativeBuildAvailable(MediaFileBuilder builder) {
        return !builder.getOptions().isSkipMacBundle() && getLauncherStub().isFile();
    }

    /**
     * Whether the build makes macOS application bundles that may have to be notarized.
     */
    public static boolean hasMacBundle(MediaFileBuilder builder) {
        return isNativeBuildAvailable(builder);
    }

    /**
     * The native launcher that the executables of application bundles are copies of.
     */
    public static File getLauncherStub() {
        return MacBundleSupport.getInstall4jFile();
    }

    /**
     * The runtime libraries for macOS that are present in the program's macos folder.
     */
    public static List<File> getSupportFiles() {
        List<File> files = new ArrayList<>();
        for (File library : MacBundleSupport.getMacLibraries()) {
            if (library.isFile()) {
                files.add(library);
            }
        }
        return files;
    }

    /**
     * The same as getSupportFiles, under the name the Unix archives use.
     */
    public static List<File> getAdditionalFiles() {
        return getSupportFiles();
    }

    /**
     * The directory with the certificates that complete the chain of macOS signing keys.
     */
    public static File getMacCertDir() {
        return MacBundleSupport.getCertsDir();
    }

    /**
     * Text as a part of a bundle ID: characters other than letters, digits, '.' and '-' become
     * '-', e.g. "11.0.2+9" gives "11.0.2-9".
     */
    public static String toIdentifier(String text) {
        StringBuilder result = new StringBuilder();
        for (char ch : text.toCharArray()) {
            boolean allowed = ch < 128 && (Character.isLetterOrDigit(ch) || ch == '.' || ch == '-');
            result.append(allowed ? ch : '-');
        }
        return result.toString();
    }

    /**
     * Matches the files that are signed when they are written: files that match the project's
     * patterns for additional binaries, except the given files, which are signed with their
     * bundles, and the launcher stub and support files, so that they are signed before a bundle
     * that holds them.
     */
    public static Predicate<FileEntry> createExecutableMatcher(MediaFileBuilder builder, Set<File> signedFiles) {
        Predicate<com.install4j.archive.ArchiveEntry> filter = MacBundleSupport.getExcludedFilter(new JarConfig(builder), signedFiles);
        return entry -> filter.test(entry) || entry.getFileName().equals(getLauncherStub().getName())
                || getSupportFiles().stream().anyMatch(file -> file.getName().equals(entry.getFileName()));
    }

    /**
     * Matches the JAR files that are searched for binaries, by the project's patterns.
     */
    public static Predicate<FileEntry> createSearchedJarsFilter(MediaFileBuilder builder) {
        Predicate<com.install4j.archive.ArchiveEntry> filter = MacBundleSupport.getIncludedFilter(new JarConfig(builder));
        return filter::test;
    }

    /**
     * Matches native libraries and executable files.
     */
    public static Predicate<FileEntry> defaultExecutableMatcher() {
        Predicate<com.install4j.archive.ArchiveEntry> filter = MacBundleSupport.getDylibPredicate();
        return filter::test;
    }

    /**
     * The same as defaultExecutableMatcher: the files of a JRE bundle that are signed.
     */
    public static Predicate<FileEntry> getJreExecutableMatcher() {
        return defaultExecutableMatcher();
    }

    /**
     * A processor for archive writers that signs the Mach-O files that binaries matches, and
     * the Mach-O files inside the JAR files that searchedArchives matches; null when the media
     * file is not signed for notarization.
     */
    @Nullable
    public static ArchiveWriter.Processor createProcessor(BuildContext context, Predicate<FileEntry> searchedArchives, Predicate<FileEntry> binaries) throws LauncherException {
        ArchiveWriter.Processor processor;
        try {
            processor = MacBundleSupport.createSigningCallback(context, entry -> entry instanceof FileEntry && searchedArchives.test((FileEntry) entry),
                    entry -> entry instanceof FileEntry && binaries.test((FileEntry) entry));
        } catch (BuildException e) {
            throw new LauncherException(e.getMessage(), e);
        }
        if (processor == null || !(context instanceof MacMediaFile)) {
            return processor;
        }
        Set<String> signedFiles = ((MacMediaFile) context).getSignedFiles();
        return (entry, originalFile) -> {
            File file = entry.getFile();
            boolean binary = file != null && file.isFile() && FatMachoFile.isAnyMacho(file.toPath());
            if (binary && signedFiles.contains(digest(file))) {
                return;
            }
            processor.process(entry, originalFile);
            if (binary && entry.getFile() != null) {
                signedFiles.add(digest(entry.getFile()));
            }
        };
    }

    /**
     * The hex SHA-256 digest of a file.
     */
    public static String digest(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * The same as createProcessor, for the files of a JRE bundle.
     */
    @Nullable
    public static ArchiveWriter.Processor createJreProcessor(BuildContext context, Predicate<FileEntry> searchedArchives, Predicate<FileEntry> binaries) throws LauncherException {
        return createProcessor(context, searchedArchives, binaries);
    }

    /**
     * The digest of code signatures and bundle resources, from the "macDigest" setting.
     */
    public static CodeSigningOptions getSigningDigest(BuildContext context) {
        return MacBundleSupport.getDigest(context);
    }

    /**
     * A signer for Mach-O files; ad hoc without a key store.
     */
    public static MachoCodeSigner createCodeSigner(@Nullable CertificateSource certificateSource, BuildContext context) throws SigningException, KeystoreException {
        return MacBundleSupport.createMacSigner(certificateSource, context);
    }

    /**
     * Whether bundles are signed ad hoc when there is no key store; "macSignAdhoc", on by
     * default.
     */
    public static boolean isAdhocSigning(MediaFileBuilder builder) {
        return MacBundleSupport.isAdhocSigning(new JarConfig(builder));
    }

    /**
     * Collects the resources of a bundle for its signature. A single bundle also holds the
     * application files.
     */
    public static BundleSigningHelper createSigningHelper(MacLauncher launcher) throws IOException {
        BundleSigningHelper helper = MacBundleSupport.createLauncherSigner(launcher);
        if (launcher.getMode() == MacLauncher.Mode.SINGLE) {
            helper.addTree(launcher.getBuildContext().getOutputTree(), "Resources/app", BundleSigningHelper.SignMode.BOTH);
        }
        return helper;
    }

    /**
     * The image format of installers: "dmg", "iso" or "tgz", from the "macInstallerType"
     * setting.
     */
    public static String getMediaType(MediaFileBuilder builder) {
        return MacBundleSupport.getInstallerType(new JarConfig(builder));
    }

    /**
     * The serial number of a disk image's volume from a hexadecimal volume ID; random when none
     * is set.
     */
    public static long parseVolumeId(String volumeId, ProgressCallback progress) {
        if (volumeId == null || volumeId.trim().isEmpty()) {
            return new Random().nextLong();
        }
        return MacBundleSupport.parseVolumeId(volumeId.trim(), progress);
    }

    /**
     * Signs a disk image with the key store; null without one.
     */
    @Nullable
    public static DigestStreamFactory createDmgSigner(@Nullable SignatureProvider signatureProvider, String identifier, BuildContext context) throws LauncherException {
        try {
            return MacBundleSupport.createDmgSignatureStream(signatureProvider, identifier, context);
        } catch (BuildException e) {
            throw new LauncherException(e.getMessage(), e);
        }
    }

    /**
     * Adds the files and links the media file puts at the top level of a disk image or archive.
     */
    public static void addAdditionalFiles(MacMediaFileConfig config, ProgressCallback progress, ArchiveWriter writer, MacArchiveFormat format) throws IOException, InterruptedException {
        MacBundleSupport.addTopLevelFiles(config, progress, writer, format);
    }

    /**
     * Builds the bundle or start script of a launcher into the installation; returns the
     * bundle's executable, null for a script.
     */
    @Nullable
    public static File createLauncherBundle(LauncherConfig launcher, BuildContext context, @Nullable SignatureProvider signatureProvider, boolean signAdhoc,
                                            List<String> launcherFiles, Map<String, String> launcherNames) throws LauncherException {
        try {
            return MacBundleSupport.buildLauncher(launcher, context, signatureProvider, signAdhoc, launcherFiles, launcherNames);
        } catch (BuildException e) {
            throw new LauncherException(e.getMessage(), e);
        }
    }

    /**
     * Adds the icon of an application of the installer, such as the uninstaller, to dir.
     */
    public static void addApplicationFiles(ApplicationConfig configuration, ResourceTree dir, BuildContext context) throws IOException {
        MacBundleSupport.writeAppIcon(configuration, dir, context);
    }

    /**
     * Where the launchers of the media file look for the bundled JRE, relative to
     * Contents/MacOS.
     */
    public static List<String> getJreSearchPaths(BuildContext context) {
        if (context instanceof InstallerMediaBuilder) {
            return ((InstallerMediaBuilder) context).getLauncherJrePaths();
        }
        return Arrays.asList("../../../jre.bundle/Contents/Home");
    }
}

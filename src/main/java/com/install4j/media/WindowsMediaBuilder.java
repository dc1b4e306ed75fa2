package com.install4j.media;

import com.install4j.Install4JApplication;
import com.install4j.archive.BaseArchiveWriter;
import com.install4j.archive.CompilationResult;
import com.install4j.archive.zip.ZipMediaWriter;
import com.install4j.config.launcher.LauncherConfig;
import com.install4j.config.launcher.LauncherVariant;
import com.install4j.config.media.MediaFile;
import com.install4j.config.media.WindowsInstallerMedia;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.jrebundle.build.LauncherUtil;
import com.install4j.jrebundle.build.VmOptionsWriter;
import com.install4j.media.components.MediaComponent;
import com.melmedor.errors.JdkLookupException;
import com.melmedor.errors.LauncherException;
import com.welneria.internal.util.ProgressRange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;

/**
 * Builds the Windows media through the media layout: a ZIP archive of the installation or, for an
 * installer, the same archive in executable mode behind the native Windows installer stub. The
 * stub and the launcher executable are binaries of the program's installation directory.
 */
public class WindowsMediaBuilder extends MediaFileBuilder {
    private static final String INSTALLER_STUB = "windows/installer.exe";
    private static final String LAUNCHER_EXECUTABLE = "windows/launcher.exe";

    public WindowsMediaBuilder(MediaFile mediaFile, com.install4j.jdkdownload.MediaFileBuilder builder) {
        super(mediaFile, builder, '/');
    }

    /**
     * The media file's name: an installer is an executable, an archive a ZIP file.
     */
    private static String getFileName(BuildContext context) {
        return context.getBaseFileName() + (context.getMediaFile() instanceof WindowsInstallerMedia ? ".exe" : ".zip");
    }

    /**
     * The build context of a Windows media file, which lays it out with this builder.
     */
    public static BuildContext createContext(MediaFile mediaFile, com.install4j.jdkdownload.MediaFileBuilder builder) {
        return new BuildContext(mediaFile, builder) {
            @Override
            public String getPlatformDescriptor() {
                return "windows";
            }

            @Override
            protected String getFileName() {
                return WindowsMediaBuilder.getFileName(this);
            }

            @Override
            public CompilationResult.Entry build(File outputDir, Set<String> reservedNames, ProgressRange progress) throws LauncherException, IOException, InterruptedException {
                if (!reservedNames.add(getFileName())) {
                    throw new LauncherException("Two media files of this build are named " + getFileName() + ".");
                }
                WindowsMediaBuilder media = new WindowsMediaBuilder(mediaFile, builder);
                media.setBuildContext(this);
                try {
                    return media.build(outputDir, new HashSet<>(), progress);
                } catch (JdkLookupException e) {
                    throw new LauncherException(e.getMessage(), e);
                }
            }
        };
    }

    /**
     * A binary of the program's installation directory; the build stops if it is missing.
     */
    private static File getWindowsFile(String path) throws IOException {
        File file = new File(Install4JApplication.getInstance().getInstallationDirectory(), path);
        if (!file.isFile()) {
            throw new IOException("The file " + file + " is missing.");
        }
        return file;
    }

    @Override
    protected BaseArchiveWriter createArchive(OutputStream outputStream, ProgressRange progress) throws IOException {
        if (useExecutableMode()) {
            Files.copy(getWindowsFile(INSTALLER_STUB).toPath(), outputStream);
        }
        return new ZipMediaWriter(outputStream, Deflater.BEST_COMPRESSION, getBuildSettings(), getListener(), progress);
    }

    @Override
    protected boolean useExecutableMode() {
        return getSettings() instanceof WindowsInstallerMedia;
    }

    /**
     * An archive without an installation directory holds the installation in a directory named
     * after the project's short name.
     */
    @Override
    protected String getRootPrefix() {
        return getSettings().getInstallDir(true).isEmpty() ? getProject().getInstallerSettings().getShortName(true) + "/" : super.getRootPrefix();
    }

    @Override
    protected void addPlatformEntries() throws IOException, InterruptedException {
        addAllFiles();
    }

    /**
     * Adds the launcher executable at the launcher's path and its VM options file beside it.
     */
    @Override
    public void addLauncher(LauncherConfig launcher, MediaComponent root) throws IOException {
        LauncherVariant variant = new LauncherVariant(getProject(), launcher);
        String path = LauncherUtil.getRelativeLauncherPath(variant, getBuildContext());
        root.addLauncherFile(path + ".exe", getWindowsFile(LAUNCHER_EXECUTABLE), true);
        new VmOptionsWriter(getBuildContext()).write(root, variant, path + ".vmoptions", false);
    }

    @Override
    protected String getMediaFileName() {
        return getFileName(getBuildContext());
    }

    @Override
    protected String getPlatform() {
        return "windows";
    }

    /**
     * A new media file updates no earlier installation.
     */
    @Override
    protected void collectUpdateConfig(ProgressRange progress, List<String> updateConfigIds, Map<String, String> removals) {
    }

    @Override
    protected void applyUpdateConfig(List<String> updateConfigIds, Map<String, String> removals) {
    }
}

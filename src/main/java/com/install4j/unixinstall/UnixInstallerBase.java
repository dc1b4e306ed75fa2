package com.install4j.unixinstall;

import com.install4j.config.launcher.LauncherVariant;
import com.install4j.config.media.MediaFile;
import com.install4j.jrebundle.JarConfig;
import com.install4j.media.components.MediaComponent;
import com.install4j.packaging.Packager;
import com.melmedor.ArchiveListener;
import com.melmedor.errors.CompileException;
import com.melmedor.errors.LauncherException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Base of the Unix media files that hold the installation as it is installed, under the names
 * the Unix builders use.
 */
public abstract class UnixInstallerBase extends Packager {
    private final JarConfig jarConfig;
    private final LauncherHelper launcherHelper = new LauncherHelper();

    protected UnixInstallerBase(MediaFile mediaFile, JarConfig jarConfig) {
        super(mediaFile, jarConfig.getBuilder());
        this.jarConfig = jarConfig;
    }

    protected abstract String getOutputFileName();

    public abstract String getPlatform();

    @Override
    protected String getFileName() {
        return getOutputFileName();
    }

    @Override
    public String getPlatformName() {
        return getPlatform();
    }

    public JarConfig getJarConfig() {
        return jarConfig;
    }

    public ArchiveListener getBuildLog() {
        return ArchiveListener.of(getProgressCallback());
    }

    /**
     * The same as getMediaFile, under the name the Unix builders use.
     */
    public MediaFile getMediaConfig() {
        return getMediaFile();
    }

    /**
     * The directory in the archive that holds the installation.
     */
    protected String getRootDirectoryName() {
        return getArchiveRoot();
    }

    public LauncherHelper getLauncherHelper() {
        return launcherHelper;
    }

    @Override
    protected void writeFiles() throws LauncherException, IOException, InterruptedException {
        addFilesWithPermissions();
    }

    /**
     * Adds the installation to the archive, each entry with its Unix mode.
     */
    protected void addFilesWithPermissions() throws CompileException, IOException, InterruptedException {
        try {
            super.writeFiles();
        } catch (CompileException e) {
            throw e;
        } catch (LauncherException e) {
            throw new CompileException(e.getMessage(), e);
        }
    }

    /**
     * Writes the archive.
     */
    @Override
    protected void writeOutputs() throws IOException, CompileException, InterruptedException {
        try {
            super.writeOutputs();
        } catch (CompileException e) {
            throw e;
        } catch (LauncherException e) {
            throw new CompileException(e.getMessage(), e);
        }
    }

    @Override
    protected void addLauncher(LauncherVariant variant, MediaComponent root) throws IOException, LauncherException, InterruptedException {
        super.addLauncher(variant, root);
        appendLinkAndServiceCommands(variant);
    }

    /**
     * Adds the commands that link a launcher into /usr/local/bin. Archives have no install
     * scripts, so this base adds none.
     */
    protected void appendSymlinkCommands(LauncherVariant variant) {
    }

    /**
     * Adds the commands that integrate a launcher into the system after installation: links,
     * services and menu entries. Archives have no install scripts, so this base adds none.
     */
    protected void appendLinkAndServiceCommands(LauncherVariant variant) throws IOException, CompileException, InterruptedException {
    }

    /**
     * What the launchers of a media file need besides their executables.
     */
    public class LauncherHelper {
        /**
         * The window class name Java gives the windows of the launcher's application: its main
         * class with '.' replaced by '-'. Desktop entries use it to group the windows.
         */
        public String getWmClass(LauncherVariant variant) {
            return variant.getLauncherConfig().getJavaInvocation().getMainClass(true).replace('.', '-');
        }

        /**
         * Files that must lie beside an installer's JAR file. The Unix launchers are
         * self-contained shell scripts, so there are none.
         */
        public List<File> getAdditionalFiles() {
            return Collections.emptyList();
        }
    }
}

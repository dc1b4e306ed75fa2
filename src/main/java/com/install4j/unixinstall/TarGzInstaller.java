/*
 * Produces a gzip-compressed tar archive of the media, with the .tar.gz suffix. The archive writer
 * chains a TarArchiveWriter onto a gzip stream over a buffered output. The base class's file list
 * is extended with the macOS compatibility libraries when the unixMacCompatibility property,
 * shared with UnixArchiveInstaller, allows it.
 */
package com.install4j.unixinstall;

import com.welneria.internal.util.ProgressRange;
import com.melmedor.errors.CompileException;
import com.install4j.archive.ArchiveWriter;
import com.install4j.archive.tar.TarArchiveWriter;
import com.install4j.config.media.UnixArchiveMedia;
import com.install4j.jrebundle.JarConfig;
import com.install4j.macos.MacBundleSupport;
import com.install4j.media.components.MediaComponent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class TarGzInstaller extends UnixInstallerBase {

    private static final String UNIX_PLATFORM = "unix";

    public TarGzInstaller(UnixArchiveMedia tarGzConfig, JarConfig jarConfig) {
        super(tarGzConfig, jarConfig);
    }

    @Override
    protected ArchiveWriter createArchiveWriter(OutputStream out, ProgressRange progress) throws IOException {
        // Buffering sits below the gzip stream, so compressed output reaches the target in larger
        // writes.
        GZIPOutputStream gzipStream = new GZIPOutputStream(new BufferedOutputStream(out));
        return new TarArchiveWriter(gzipStream, progress, getJarConfig(), getBuildLog(), isPosixMode());
    }

    @Override
    protected String getOutputFileName() {
        return getBaseFileName() + ".tar.gz";
    }

    @Override
    public String getPlatform() {
        return UNIX_PLATFORM;
    }

    @Override
    protected void addFilesWithPermissions() throws CompileException, IOException, InterruptedException {
        super.addFilesWithPermissions();

        if (UnixArchiveInstaller.isMacCompatibilityEnabled(getJarConfig())) {
            for (File macLibrary : MacBundleSupport.getMacLibraries()) {
                // Only libraries that exist as regular files are added, each with the default file
                // mode.
                if (macLibrary.isFile()) addFile(macLibrary, MediaComponent.FILE_MODE);
            }
        }
    }
}

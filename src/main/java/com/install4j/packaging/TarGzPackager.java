/*
 * Writes the media as a gzip-compressed tar file through a TarArchiveWriter. It reports "unix" as
 * its platform name. After the base class has written its files, it can add MacBundleUtil's
 * additional files with mode 0644, depending on PackagingSupport and the build variables.
 */
package com.install4j.packaging;

import com.welneria.internal.util.ProgressRange;
import com.melmedor.errors.LauncherException;
import com.install4j.archive.ArchiveWriter;
import com.install4j.archive.tar.TarArchiveWriter;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.install4j.macos.MacBundleUtil;
import com.install4j.config.media.UnixArchiveMedia;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class TarGzPackager extends Packager {
    public TarGzPackager(UnixArchiveMedia mediaFile, MediaFileBuilder mediaFileBuilder) {
        super(mediaFile, mediaFileBuilder);
    }

    @Override
    protected ArchiveWriter createArchiveWriter(OutputStream outStream, ProgressRange progressRange) throws IOException {
        // Buffers output before it reaches the target stream, and the tar writer writes into the
        // gzip stream.
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(new BufferedOutputStream(outStream));
        return new TarArchiveWriter(gzipOutputStream, progressRange, getVariables(), getLogger(), isPosixMode());
    }

    @Override
    protected String getFileName() {
        return getBaseFileName() + ".tar.gz";
    }

    @Override
    public String getPlatformName() {
        return platformName;
    }

    @Override
    protected void writeFiles() throws LauncherException, IOException, InterruptedException {
        super.writeFiles();

        // The additional files are appended after all files from super.writeFiles.
        if (PackagingSupport.includeAdditionalFiles(getVariables())) {
            for (File file : MacBundleUtil.getAdditionalFiles()) {
                addFile(file, 0644);
            }
        }
    }

    private static final String platformName = "unix";
}

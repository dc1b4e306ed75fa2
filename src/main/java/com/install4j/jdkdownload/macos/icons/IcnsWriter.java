package com.install4j.jdkdownload.macos.icons;

import com.install4j.build.macos.icons.IconFiles;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The ICNS files of {@link IconFiles}, under the names the installer media use.
 */
public final class IcnsWriter {
    private IcnsWriter() {
    }

    public static void write(File file, List<?> images) throws IOException {
        IconFiles.writeIcns(file, images);
    }

    public static int getMaxIconHeight(File file) throws IOException {
        return IconFiles.getMaxSize(file);
    }
}

package com.install4j.jdkdownload.launcher;

import com.install4j.api.beans.ExternalFile;
import com.install4j.build.common.IconLoader;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The icon image loading of {@link IconLoader}, under the name the installer media use.
 */
public final class IconImageLoader {
    private IconImageLoader() {
    }

    public static List<BufferedImage> loadImages(@Nullable ExternalFile[] files, Object owner) throws IOException {
        return IconLoader.loadImages(files, owner);
    }
}

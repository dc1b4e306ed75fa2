package com.install4j.build.common;

import com.install4j.api.beans.ExternalFile;
import com.melmedor.build.FileResolver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the icon images an application bean names.
 */
public final class IconLoader {
    private IconLoader() {
    }

    /**
     * The images of the files, in their order; paths are resolved against the project of
     * owner.
     *
     * @throws IOException if a file does not exist or is not an image
     */
    public static List<BufferedImage> loadImages(@Nullable ExternalFile[] files, Object owner) throws IOException {
        List<BufferedImage> images = new ArrayList<>();
        if (files == null) {
            return images;
        }
        for (ExternalFile externalFile : files) {
            File file = FileResolver.resolveFile(externalFile.getPath(), owner);
            BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
            if (image == null) {
                throw new IOException("The icon image " + file + " cannot be read.");
            }
            images.add(image);
        }
        return images;
    }
}

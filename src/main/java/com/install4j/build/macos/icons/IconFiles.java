/*
 * Builds ICNS icon files from AWT images and reads back the largest icon size in one. writeIcns
 * files each image under an index into the parallel SIZES and TYPES arrays and renders each chosen
 * image to a square PNG through toPng. It then wraps those PNGs in typed, length-prefixed elements
 * behind an eight-byte file header. getMaxSize walks the elements, reading the height from PNG
 * data found by isPng and falling back to legacySize for bitmap element types.
 */
package com.install4j.build.macos.icons;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes and reads macOS icon files (ICNS). Each image is stored as PNG data in the element for
 * the largest standard size it covers (16 to 1024 pixels); a larger image of the same size wins.
 */
public final class IconFiles {
    /**
     * SIZES and TYPES are parallel: index i gives the pixel size and the element type written for
     * it, so both must keep the same length and order.
     */
    private static final int[] SIZES = {16, 32, 64, 128, 256, 512, 1024};
    private static final String[] TYPES = {"icp4", "icp5", "icp6", "ic07", "ic08", "ic09", "ic10"};
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    private IconFiles() {
    }

    /**
     * Writes an ICNS file with the images, which are java.awt.Image objects.
     */
    public static void writeIcns(File file, List<?> images) throws IOException {
        // Keyed by index into SIZES; the TreeMap writes the elements in ascending size order.
        Map<Integer, Image> bySize = new TreeMap<>();
        for (Object element : images) {
            Image image = (Image) element;
            int extent = Math.max(image.getWidth(null), image.getHeight(null));
            // Picks the largest size not above the image's longer side; a 300 by 200 image gives
            // index 4, size 256.
            int index = -1;
            for (int i = 0; i < SIZES.length; i++) {
                if (SIZES[i] <= extent) {
                    index = i;
                }
            }
            // Images under 16 pixels still land at index 0 and are scaled up to 16.
            index = Math.max(index, 0);
            Image existing = bySize.get(index);
            // Only a strictly larger image replaces an earlier one, so of two with equal extent
            // the first in the list is kept.
            if (existing == null || Math.max(existing.getWidth(null), existing.getHeight(null)) < extent) {
                bySize.put(index, image);
            }
        }
        ByteArrayOutputStream elements = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(elements);
        for (Map.Entry<Integer, Image> entry : bySize.entrySet()) {
            byte[] png = toPng(entry.getValue(), SIZES[entry.getKey()]);
            out.write(TYPES[entry.getKey()].getBytes(StandardCharsets.US_ASCII));
            // An element length counts its four-byte type and four-byte length field as well as
            // the data, hence plus 8.
            out.writeInt(png.length + 8);
            out.write(png);
        }
        out.flush();
        ByteArrayOutputStream icns = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(icns);
        header.write("icns".getBytes(StandardCharsets.US_ASCII));
        // The file length likewise includes its own eight-byte header.
        header.writeInt(elements.size() + 8);
        elements.writeTo(header);
        header.flush();
        Files.write(file.toPath(), icns.toByteArray());
    }

    /**
     * The height in pixels of the largest icon in an ICNS file; 0 if the file does not exist or
     * holds no icon.
     */
    public static int getMaxSize(File file) throws IOException {
        if (!file.isFile()) {
            return 0;
        }
        ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        if (buffer.remaining() < 8 || buffer.getInt(0) != 0x69636e73) {
            throw new IOException(file + " is not an ICNS file");
        }
        int max = 0;
        int position = 8;
        // A malformed element length ends the scan without an error, returning the largest size
        // found so far.
        while (position + 8 <= buffer.limit()) {
            String type = new String(buffer.array(), position, 4, StandardCharsets.US_ASCII);
            int length = buffer.getInt(position + 4);
            if (length < 8 || position + length > buffer.limit()) {
                break;
            }
            int dataStart = position + 8;
            // At least 24 data bytes keep the read at dataStart + 20 inside the element; in a PNG
            // that offset holds the IHDR height, after the signature, chunk length, chunk type and
            // width.
            if (length >= 8 + 24 && isPng(buffer, dataStart)) {
                max = Math.max(max, buffer.getInt(dataStart + 20));
            } else {
                max = Math.max(max, legacySize(type));
            }
            position += length;
        }
        return max;
    }

    private static boolean isPng(ByteBuffer buffer, int start) {
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (buffer.get(start + i) != PNG_SIGNATURE[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sizes of the element types that hold raw bitmaps.
     */
    private static int legacySize(String type) {
        switch (type) {
            case "is32":
            case "s8mk":
                return 16;
            case "il32":
            case "l8mk":
                return 32;
            case "ih32":
            case "h8mk":
                return 48;
            case "it32":
            case "t8mk":
                return 128;
            default:
                return 0;
        }
    }

    private static byte[] toPng(Image image, int size) throws IOException {
        // The canvas is square, so a non-square image is stretched to fill it.
        BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(image, 0, 0, size, size, null);
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no PNG writer is available.
        if (!ImageIO.write(scaled, "png", out)) {
            throw new IOException("PNG images cannot be written");
        }
        return out.toByteArray();
    }
}

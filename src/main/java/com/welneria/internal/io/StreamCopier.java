package com.welneria.internal.io;

import com.welneria.internal.process.ProcessOutputReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Copies streams and reads files into strings. The file operations here hand on to
 * {@link FileUtil}.
 */
public final class StreamCopier {
    private static final int BUFFER_SIZE = 65536;

    private StreamCopier() {
    }

    /**
     * Told after each chunk that is copied; may throw InterruptedException to stop the copy.
     */
    public interface ProgressListener {
        void progressPerformed(long len) throws InterruptedException;
    }

    /**
     * Copies until the end of the input. Neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Like {@link #copy(InputStream, OutputStream)}, reporting each chunk to the listener.
     */
    public static void copyWithProgress(InputStream in, OutputStream out, ProgressListener listener) throws IOException, InterruptedException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
            listener.progressPerformed(len);
        }
    }

    public static void copy(File source, File target) throws IOException {
        FileUtil.copyFile(source, target);
    }

    public static void copyFile(File source, File target) throws IOException {
        FileUtil.copyFile(source, target);
    }

    /**
     * Same as {@link ProcessOutputReader#read}: drains the output of
     * a started process into the buffer.
     */
    public static void copyOutput(Process process, StringBuffer output, boolean echo) throws IOException {
        ProcessOutputReader.read(process, output, echo);
    }

    /**
     * Deletes a file or a whole directory tree.
     */
    public static void delete(File file) {
        FileUtil.deleteRecursively(file);
    }

    public static File getCanonicalFile(File file) {
        return FileUtil.getCanonicalFile(file);
    }

    /**
     * Rounds up to the next multiple of alignment: alignUp(1003, 8) is 1008.
     */
    public static long alignUp(long value, int alignment) {
        return FileUtil.roundUp(value, alignment);
    }

    /**
     * Reads a whole UTF-8 text file.
     */
    public static String readAsString(File file) throws IOException {
        return readFile(file, StandardCharsets.UTF_8.name());
    }

    public static String readFile(File file, String charsetName) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), charsetName);
    }
}

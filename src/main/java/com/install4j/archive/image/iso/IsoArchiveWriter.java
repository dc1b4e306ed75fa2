/*
 * Produces an ISO 9660 image by staging the entries into workDir/content with DirectoryWriter and
 * running xorriso in mkisofs mode over that tree. finish copies the resulting image.iso to out and
 * then deletes the work directory. Subclasses such as DmgArchiveWriter call createImage with extra
 * options and read the image themselves. runTool waits for the process while polling for
 * cancelation and collects its merged output for the error message.
 */
package com.install4j.archive.image.iso;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveEntry;
import com.install4j.archive.BaseArchiveWriter;
import com.install4j.archive.dir.DirectoryWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Writes an ISO 9660 image with Rock Ridge (modes, symlinks) and Joliet names. The entries are
 * laid out in a temporary directory and the image is made by xorriso (Debian package "xorriso"),
 * which must be on the PATH.
 */
public class IsoArchiveWriter extends BaseArchiveWriter {
    private static final String XORRISO = "xorriso";
    /**
     * Longer volume names are cut, e.g. a 40-character name keeps its first 32 characters.
     */
    private static final int MAX_VOLUME_NAME = 32;

    private final OutputStream out;
    private final String volumeName;

    public IsoArchiveWriter(OutputStream out, String volumeName, ProgressRange progress, Config config, Log log) {
        super(progress, config, log, false);
        this.out = out;
        this.volumeName = volumeName;
    }

    @Override
    public void finish() throws IOException, InterruptedException {
        File workDir = Files.createTempDirectory("iso").toFile();
        try (OutputStream target = out) {
            // Staging and xorriso report 0 to 0.8; progress jumps to 1 after the copy.
            File image = createImage(workDir, new ProgressRange(0f, 0.8f, getProgress()));
            try (InputStream in = new FileInputStream(image)) {
                in.transferTo(target);
            }
            getLog().setProgress(null, getProgress().scale(1f));
        } finally {
            deleteRecursively(workDir);
        }
    }

    /**
     * Lays the entries out below workDir and runs xorriso in mkisofs mode with the given extra
     * options. Returns the image file, which lies in workDir.
     */
    protected File createImage(File workDir, ProgressRange stagingProgress, String... options) throws IOException, InterruptedException {
        DirectoryWriter stage = new DirectoryWriter(new File(workDir, "content"), stagingProgress, getConfig(), getLog());
        // The stage gets the same timestamp, so directory times inside the image follow this
        // writer's setting.
        stage.setTimestamp(getTimestamp());
        for (ArchiveEntry entry : getEntries()) {
            stage.addEntry(entry);
        }
        stage.finish();

        File image = new File(workDir, "image.iso");
        String volume = volumeName.length() > MAX_VOLUME_NAME ? volumeName.substring(0, MAX_VOLUME_NAME) : volumeName;
        List<String> command = new ArrayList<>(Arrays.asList(XORRISO, "-as", "mkisofs", "-R", "-J", "-joliet-long", "-V", volume));
        // Extra options go before -o and the source directory, which must come last.
        command.addAll(Arrays.asList(options));
        command.addAll(Arrays.asList("-o", image.getAbsolutePath(), stage.getTargetDir().getAbsolutePath()));
        runTool(command);
        return image;
    }

    private void runTool(List<String> command) throws IOException, InterruptedException {
        verbose("Running " + String.join(" ", command));
        Process process;
        try {
            // stderr is merged into stdout, so one reader drains all output.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new IOException("Could not run " + command.get(0) + ", which writes the image; please install it (Debian package \"xorriso\").", e);
        }
        StringBuilder output = new StringBuilder();
        // The reader drains the pipe so the process cannot block on a full buffer, and keeps the
        // text for the failure message.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    synchronized (output) {
                        output.append(line).append('\n');
                    }
                }
            } catch (IOException ignored) {
                // the process output is only used for the error message
            }
        });
        reader.start();
        try {
            // Polls every 200 ms so checkCanceled can abort; if it throws, the finally block kills
            // the process.
            while (!process.waitFor(200, TimeUnit.MILLISECONDS)) {
                checkCanceled();
            }
        } finally {
            if (process.isAlive()) {
                process.destroyForcibly();
            }
            // Joining ensures the output is complete before it goes into the exception text.
            reader.join();
        }
        if (process.exitValue() != 0) {
            throw new IOException(command.get(0) + " failed with exit code " + process.exitValue() + ":\n" + output);
        }
    }

    protected static void deleteRecursively(File dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            // Reverse order puts children before their parents, so each directory is empty when
            // deleted; failed deletes are ignored.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}

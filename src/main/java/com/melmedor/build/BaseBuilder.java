package com.melmedor.build;

import com.melmedor.ProgressCallback;
import com.melmedor.errors.LauncherException;
import com.install4j.Install4JApplication;
import com.install4j.archive.ArchiveWriter;
import com.install4j.config.Project;
import com.install4j.media.Compiler;
import com.welneria.internal.io.StreamCopier;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;

/**
 * Common part of a build that runs on one project: the log, a temporary directory and
 * cancellation. A build may be cancelled from another thread; the build thread notices it at its
 * next checkCancelled.
 */
public abstract class BaseBuilder implements ArchiveWriter.Config, Compiler {
    protected final ProgressCallback log;
    protected final Install4JApplication application;
    private final Project project;
    private final CancelNotifier cancelNotifier = new CancelNotifier();
    protected File tempDir;

    protected BaseBuilder(ProgressCallback log, Install4JApplication application, Project project) {
        this.log = log;
        this.application = application;
        this.project = project;
    }

    /**
     * The product name in the build log.
     */
    protected abstract String getTitle();

    /**
     * Starts the build; subclasses do the work after calling this.
     */
    public void execute() throws LauncherException, InterruptedException {
        cancelNotifier.reset();
        log.log(getTitle() + " build started " + DateFormat.getDateTimeInstance().format(new Date()), true);
    }

    /**
     * Asks the build to stop. Safe to call from any thread.
     */
    public void cancel() {
        cancelNotifier.cancel();
    }

    @Override
    public boolean isCanceled() {
        return cancelNotifier.isCanceled();
    }

    @Override
    public void addCancelListener(CancelNotifier.Listener listener) {
        cancelNotifier.addListener(listener);
    }

    @Override
    public void removeCancelListener(CancelNotifier.Listener listener) {
        cancelNotifier.removeListener(listener);
    }

    /**
     * Throws when the build was cancelled or the build thread was interrupted.
     */
    public void checkCancelled() throws InterruptedException {
        if (isCanceled() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("The build has been cancelled.");
        }
    }

    /**
     * Creates the build's temporary directory.
     */
    protected void createTempDirs() throws LauncherException {
        try {
            tempDir = Files.createTempDirectory(getTitle() + "_build").toFile();
        } catch (IOException e) {
            throw new LauncherException("The temporary directory could not be created: " + e.getMessage(), e);
        }
    }

    /**
     * Deletes the temporary directory.
     */
    protected void cleanup() {
        if (tempDir != null) {
            StreamCopier.delete(tempDir);
        }
    }

    /**
     * A path of the project, with variables replaced, made absolute against the project file's
     * directory.
     */
    public File resolvePath(String path) {
        return PathResolver.resolve(path, project);
    }

    public File getTempDir() {
        return tempDir;
    }

    public ProgressCallback getLog() {
        return log;
    }
}

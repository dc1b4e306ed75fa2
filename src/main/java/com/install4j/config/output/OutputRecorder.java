package com.install4j.config.output;

import com.install4j.api.context.OverwriteMode;
import com.install4j.api.context.UninstallMode;
import com.install4j.codesign.SigningException;
import com.install4j.config.Project;
import com.install4j.config.files.FileOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * What a build records for one generated output file: how it is installed and the tasks, such as
 * signing, that must run on the file before it is written into a media file; runTasks runs them.
 */
public class OutputRecorder {
    private final Project project;
    @Nullable
    private final FileOptions fileOptions;
    private final List<Task> tasks = new ArrayList<>();

    public OutputRecorder(Project project, @Nullable FileOptions fileOptions) {
        this.project = project;
        this.fileOptions = fileOptions;
    }

    /**
     * The overwrite and uninstall options of the file; by default it is always overwritten and
     * always uninstalled.
     */
    public FileOptions getFileOptions() {
        return fileOptions != null ? fileOptions : new FileOptions(project, OverwriteMode.ALWAYS, UninstallMode.ALWAYS);
    }

    /**
     * Records a task that runs when the file is written.
     */
    public void record(Task task) {
        tasks.add(task);
    }

    /**
     * Runs the recorded tasks once, in the order they were recorded.
     */
    public void runTasks() throws IOException, SigningException {
        List<Task> pending = new ArrayList<>(tasks);
        tasks.clear();
        for (Task task : pending) {
            task.run();
        }
    }

    public interface Task {
        void run() throws IOException, SigningException;
    }
}

/*
 * startCompilation runs ExecutableCompiler on a SwingWorker. publish and process stream the
 * compiler's messages into the log area, and done reports the created file or the cause of the
 * failure in the status label. checkInput reads the shared worker and succeeded fields: it refuses
 * while a run is in progress and otherwise returns whether the last run finished without an
 * exception.
 */
package com.melmedor.wizard.steps;

import com.melmedor.ExecutableCompiler;
import com.melmedor.config.ProjectConfig;
import com.melmedor.wizard.ConfigWizard;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Compiles the executable each time the step is shown and shows the compiler's messages.
 */
public class CompileStep extends ConfigStep {
    private final JLabel statusLabel = new JLabel();
    private final JTextArea logArea = new JTextArea();
    /**
     * Null until the first run; each new start replaces it, so only the latest run counts.
     */
    private SwingWorker<File, String> worker;
    /**
     * Reset at each start and set to true only in done on success, so a step that never compiled
     * fails checkInput.
     */
    private boolean succeeded;

    public CompileStep(ConfigWizard wizard) {
        super(wizard, ConfigWizard.COMPILE_ID, "The executable is compiled from the configuration.");
        logArea.setEditable(false);
        add(statusLabel, "spanx");
        add(new JScrollPane(logArea), "spanx, grow, push");
    }

    /**
     * Starts compiling in the background unless a compilation is running.
     */
    public void startCompilation() {
        // A call made while a run is in progress is ignored, so two runs never write into one log.
        if (worker != null && !worker.isDone()) {
            return;
        }
        // The config is taken before the worker starts, and the background thread uses this
        // reference.
        ProjectConfig config = getConfig();
        succeeded = false;
        logArea.setText("");
        statusLabel.setText("Compiling ...");
        worker = new SwingWorker<File, String>() {
            @Override
            protected File doInBackground() throws Exception {
                // The message callback runs on the worker thread. publish hands the messages to
                // process on the event thread, possibly in batches.
                return new ExecutableCompiler(config, message -> publish(message)).compile();
            }

            @Override
            protected void process(List<String> messages) {
                for (String message : messages) {
                    // One call may carry several messages, and each gets its own line.
                    logArea.append(message + "\n");
                }
            }

            @Override
            protected void done() {
                try {
                    // get does not block here, because done runs after doInBackground ends. An
                    // exception from the compiler comes back wrapped in ExecutionException.
                    statusLabel.setText("The executable " + get() + " has been created.");
                    succeeded = true;
                } catch (ExecutionException e) {
                    statusLabel.setText("Compilation failed: " + e.getCause().getMessage());
                    logArea.append("Error: " + e.getCause().getMessage() + "\n");
                } catch (InterruptedException e) {
                    // Restores the interrupt flag. succeeded stays false.
                    Thread.currentThread().interrupt();
                }
            }
        };
        worker.execute();
    }

    public boolean checkInput() {
        if (worker != null && !worker.isDone()) {
            showWarning("Please wait until the compilation has finished.");
            return false;
        }
        // Covers both a failed run and no run at all, since succeeded starts as false.
        if (!succeeded) {
            showWarning("The compilation failed. Please go back and correct the configuration.");
        }
        return succeeded;
    }
}

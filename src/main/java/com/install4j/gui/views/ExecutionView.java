/*
 * Runs a media build on a daemon thread and mirrors it in this view. startBuild reads the
 * project's media selection and both check boxes into a MediaFileBuilder, brings this view forward
 * and starts the timer. runBuild then turns the builder's outcome into a final state. LogSink is
 * the builder's callback and forwards each log line, progress value and status text to the event
 * thread. The builder field is non-null while a build runs, gates the buttons and cancel, and is
 * cleared on the event thread when the run ends.
 */
package com.install4j.gui.views;

import com.install4j.build.AbortException;
import com.install4j.codesign.SignatureProvider;
import com.install4j.config.MediaFileSet;
import com.install4j.config.ProjectConfig;
import com.install4j.config.media.MediaFile;
import com.install4j.gui.Project;
import com.install4j.gui.ProgressPanel;
import com.install4j.gui.ProgressState;
import com.install4j.jdkdownload.BuildOptions;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.install4j.launcher.Platform;
import com.install4j.output.FilteringLogger;
import com.melmedor.ProgressCallback;
import com.melmedor.errors.LauncherException;
import com.welneria.internal.util.ProgressRange;

import java.awt.Font;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the media files of the open project and shows the build's log and progress. The build
 * runs on its own thread; the log can be limited to warnings and errors.
 */
public class ExecutionView extends ViewBase {
    /**
     * Unlocked key stores, kept from build to build so passwords are asked once per session.
     */
    private static final Map<Platform, SignatureProvider> certificates = new EnumMap<>(Platform.class);

    private final ProgressPanel progressPanel;
    private final JLabel statusLabel = new JLabel(" ");
    private final JTextArea logArea = new JTextArea();
    private final JCheckBox onlyWarningsBox = new JCheckBox("Show only warnings and errors");
    private final JCheckBox verboseBox = new JCheckBox("Verbose output");
    private final JButton buildButton = new JButton("Start Build");
    private final JButton cancelButton = new JButton("Cancel");
    /**
     * Fires once a second while a build runs and shows the whole seconds since startTime.
     */
    private final Timer timer;
    /**
     * Non-null from startBuild until the end-of-build task on the event thread clears it.
     */
    private volatile MediaFileBuilder builder;
    private long startTime;

    public ExecutionView(Project frame) {
        super(frame, "Build", "Build");
        progressPanel = new ProgressPanel(frame);
        logArea.setEditable(false);
        logArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, logArea.getFont().getSize()));
        // Integer division truncates; 2,999 ms elapsed shows 2 seconds.
        timer = new Timer(1000, e -> progressPanel.setElapsedSeconds((int) ((System.currentTimeMillis() - startTime) / 1000)));
        buildButton.addActionListener(e -> frame.build());
        cancelButton.addActionListener(e -> cancelBuild());
        // Enabled only while a build runs; see updateButtons.
        cancelButton.setEnabled(false);

        setLayout(new MigLayout("wrap 1", "[grow,fill]", "[][][][grow,fill]"));
        add(progressPanel);
        add(statusLabel);
        add(buildButton, "split 4, growx 0");
        add(cancelButton, "growx 0");
        add(verboseBox, "growx 0, gapleft para");
        add(onlyWarningsBox, "growx 0");
        add(new JScrollPane(logArea), "push");
    }

    @Override
    public String getTitle() {
        return "Build";
    }

    public boolean isBuilding() {
        return builder != null;
    }

    /**
     * Builds the media files the project selects for building, all of them unless it selects
     * some. Does nothing while a build runs or no project is open.
     */
    public void startBuild() {
        ProjectConfig project = getProject();
        if (project == null || isBuilding()) {
            return;
        }
        MediaFileSet mediaFileSet = project.getMediaFileSet();
        // An empty list when media files are skipped, null when all media sets are chosen,
        // otherwise the project's selected sets.
        List<MediaFile> selection = mediaFileSet.isSkipMediaFiles() ? new ArrayList<>()
                : mediaFileSet.isAllMediaSets() ? null : mediaFileSet.getSelectedMediaSets();
        // The filter flag is read once here, so toggling the box during a build does not change
        // that build's log.
        ProgressCallback log = new FilteringLogger(new LogSink(), new ProgressRange(0f, 1f), onlyWarningsBox.isSelected());
        BuildOptions options = new BuildOptions().setVerbose(verboseBox.isSelected());
        MediaFileBuilder mediaFileBuilder = new MediaFileBuilder(project, log, options, selection, certificates);
        // Set before any UI update, so a second startBuild call sees a running build at once.
        builder = mediaFileBuilder;

        // Brings this view forward so the log is visible.
        getFrame().getRootViewPanel().getViewContainer().setCurrentView(this);
        logArea.setText("");
        statusLabel.setText(" ");
        progressPanel.setBusy(true);
        progressPanel.setStatus(ProgressState.RUNNING);
        progressPanel.setElapsedSeconds(0);
        startTime = System.currentTimeMillis();
        timer.start();
        updateButtons();

        // The builder is passed as an argument, so the thread does not rely on the field, which
        // the end-of-build task clears.
        Thread thread = new Thread(() -> runBuild(mediaFileBuilder), "media build");
        thread.setDaemon(true);
        thread.start();
    }

    public void cancelBuild() {
        MediaFileBuilder mediaFileBuilder = builder;
        if (mediaFileBuilder != null) {
            // Disabling Cancel at once stops repeated requests; the run still ends through
            // runBuild.
            mediaFileBuilder.cancel();
            cancelButton.setEnabled(false);
        }
    }

    private void runBuild(MediaFileBuilder mediaFileBuilder) {
        ProgressState result;
        String message;
        try {
            mediaFileBuilder.execute();
            result = ProgressState.SUCCESS;
            message = "Build finished.";
        } catch (LauncherException e) {
            // A LauncherException can itself report a cancellation, which is shown as cancelled
            // rather than failed.
            result = e.isCancelled() ? ProgressState.CANCELLED : ProgressState.FAILED;
            message = e.isCancelled() ? "The build has been cancelled." : "[ERROR] " + e.getMessage();
        } catch (InterruptedException | AbortException e) {
            result = ProgressState.CANCELLED;
            message = "The build has been cancelled.";
        } catch (RuntimeException e) {
            result = ProgressState.FAILED;
            // Uses the exception's toString, which includes its class name, unlike the getMessage
            // used above.
            message = "[ERROR] " + e;
        }
        // Copied into effectively final locals so the lambda can capture them.
        ProgressState state = result;
        String text = message;
        // All end-of-build changes happen in one event-thread task queued after any log lines
        // LogSink posted earlier, so the final message comes last.
        SwingUtilities.invokeLater(() -> {
            appendLine(text);
            timer.stop();
            progressPanel.setBusy(false);
            progressPanel.setStatus(state);
            statusLabel.setText(" ");
            builder = null;
            updateButtons();
            // The frame refreshes its own actions now that isBuilding is false.
            getFrame().updateActions();
        });
    }

    private void updateButtons() {
        // Build needs an open project and no running build.
        buildButton.setEnabled(!isBuilding() && getProject() != null);
        cancelButton.setEnabled(isBuilding());
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        updateButtons();
    }

    private void appendLine(String line) {
        logArea.append(line + "\n");
        // Moving the caret to the end keeps the newest line scrolled into view.
        logArea.setCaretPosition(logArea.getDocument().getLength());
    }

    /**
     * Shows the build's output in this view; called from the build thread.
     */
    private class LogSink implements ProgressCallback {
        @Override
        public void logMessage(String message, boolean err) {
            // Lines from the error stream get an "[ERROR] " prefix unless they already start with
            // it; "disk full" becomes "[ERROR] disk full".
            SwingUtilities.invokeLater(() -> appendLine(err && !message.startsWith("[ERROR]") ? "[ERROR] " + message : message));
        }

        @Override
        public void setProgress(@Nullable String message, float progress) {
            SwingUtilities.invokeLater(() -> {
                progressPanel.setProgress(progress);
                // A null message updates only the progress bar and keeps the previous status text.
                if (message != null) {
                    statusLabel.setText(message);
                }
            });
        }

        @Override
        public void setStatus(String message) {
            SwingUtilities.invokeLater(() -> statusLabel.setText(message));
        }

        @Override
        public void setDetail(String message) {
            // Details go into the label's tooltip, not its text.
            SwingUtilities.invokeLater(() -> statusLabel.setToolTipText(message));
        }

        @Override
        public void finish() {
            SwingUtilities.invokeLater(() -> progressPanel.setProgress(1f));
        }

        @Override
        public void setStep(int step) {
            SwingUtilities.invokeLater(() -> statusLabel.setText("Step " + step));
        }
    }
}

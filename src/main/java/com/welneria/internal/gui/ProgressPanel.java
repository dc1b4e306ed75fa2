package com.welneria.internal.gui;

import java.awt.EventQueue;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

/**
 * A progress bar with a message above it and, optionally, a detail line below it. The setters
 * may be called from any thread; the display is updated on the event dispatch thread.
 */
public class ProgressPanel extends JPanel {
    private final JLabel messageLabel = new JLabel(" ");
    private final JLabel detailLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar(0, 100);

    public ProgressPanel(boolean showDetail) {
        super(new MigLayout("insets 0, wrap", "[grow]"));
        setOpaque(false);
        add(messageLabel, "growx, wmin 0");
        add(progressBar, "growx");
        if (showDetail) {
            add(detailLabel, "growx, wmin 0");
        }
    }

    public void setMessage(String message) {
        onEventThread(() -> messageLabel.setText(nonEmpty(message)));
    }

    public void setDetail(String detail) {
        onEventThread(() -> detailLabel.setText(nonEmpty(detail)));
    }

    public void setIndeterminate(boolean indeterminate) {
        onEventThread(() -> progressBar.setIndeterminate(indeterminate));
    }

    /**
     * 0 to 100; the bar stops being indeterminate.
     */
    public void setPercent(int percent) {
        onEventThread(() -> {
            progressBar.setIndeterminate(false);
            progressBar.setValue(percent);
        });
    }

    private static String nonEmpty(String text) {
        // A single space keeps an empty label at its one-line height.
        return text == null || text.isEmpty() ? " " : text;
    }

    private static void onEventThread(Runnable runnable) {
        if (EventQueue.isDispatchThread()) {
            runnable.run();
        } else {
            EventQueue.invokeLater(runnable);
        }
    }

    /**
     * Reports progress of a task to a ProgressPanel: the status goes to the message line, the
     * detail to the detail line and the percentage to the bar. The panel offers no way to cancel.
     */
    public static class Base {
        private final ProgressPanel panel;
        private volatile String statusMessage = "";
        private volatile String detailMessage = "";
        private volatile int percentCompleted = -1;

        public Base(ProgressPanel panel) {
            this.panel = panel;
        }

        public void setStatusMessage(String message) {
            statusMessage = message;
            panel.setMessage(message);
        }

        public String getStatusMessage() {
            return statusMessage;
        }

        public void setDetailMessage(String message) {
            detailMessage = message;
            panel.setDetail(message);
        }

        public String getDetailMessage() {
            return detailMessage;
        }

        public void setPercentCompleted(int percent) {
            percentCompleted = percent;
            panel.setPercent(percent);
        }

        public int getPercentCompleted() {
            return percentCompleted;
        }

        public void setIndeterminateProgress(boolean indeterminate) {
            panel.setIndeterminate(indeterminate);
        }

        public boolean isCancelled() {
            return false;
        }
    }
}

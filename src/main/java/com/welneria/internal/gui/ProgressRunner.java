package com.welneria.internal.gui;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Runs work while a modal progress dialog with a Cancel button is shown over a window.
 * <p>
 * Called on the event dispatch thread, {@link #runWithProgress} runs the work on a background
 * thread and keeps the user interface responsive (but blocked by the dialog) until the work has
 * finished; called on any other thread, it runs the work on that thread and shows the dialog
 * meanwhile. Either way it returns the work's result, rethrows the work's exception, or throws
 * {@link CanceledException} when the user pressed Cancel or closed the dialog.
 * <p>
 * While the work runs, code that only knows the parent window can reach the dialog: register
 * what cancelling should do with {@link #onCancel} and {@link #addCancelCallback}, and report
 * progress through a {@link WindowDisplay}.
 */
public final class ProgressRunner {
    /**
     * Thrown by runWithProgress when the user cancelled.
     */
    public static class CanceledException extends RuntimeException {
        public CanceledException() {
            super("Canceled by the user");
        }
    }

    private static final Object NO_WINDOW = new Object();
    private static final Map<Object, Deque<Run>> ACTIVE_RUNS = new HashMap<>();
    private static final Map<Object, List<Runnable>> PENDING_CALLBACKS = new HashMap<>();

    private ProgressRunner() {
    }

    public static <T> T runWithProgress(String message, Component parent, Callable<T> task) {
        Window owner = parent == null || parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        Run run = new Run(owner, message);
        synchronized (ACTIVE_RUNS) {
            ACTIVE_RUNS.computeIfAbsent(run.key, k -> new ArrayDeque<>()).push(run);
            List<Runnable> pending = PENDING_CALLBACKS.remove(run.key);
            if (pending != null) {
                run.callbacks.addAll(pending);
            }
        }
        try {
            return EventQueue.isDispatchThread() ? run.runOnWorker(task) : run.runOnCurrentThread(task);
        } finally {
            synchronized (ACTIVE_RUNS) {
                Deque<Run> runs = ACTIVE_RUNS.get(run.key);
                runs.remove(run);
                if (runs.isEmpty()) {
                    ACTIVE_RUNS.remove(run.key);
                }
            }
        }
    }

    /**
     * Sets what cancelling the progress dialog currently shown over the window does, replacing an
     * earlier handler. Meant to be called from within the work.
     */
    public static void onCancel(Window window, Runnable handler) {
        Run run = activeRun(window);
        if (run != null) {
            run.cancelHandler = handler;
            if (run.canceled) {
                handler.run();
            }
        }
    }

    /**
     * Adds something to run when the progress dialog over the window is cancelled. Without a
     * dialog showing, the callback waits for the next one over that window.
     */
    public static void addCancelCallback(Window window, Runnable callback) {
        synchronized (ACTIVE_RUNS) {
            Run run = activeRun(window);
            if (run != null) {
                run.callbacks.add(callback);
            } else {
                PENDING_CALLBACKS.computeIfAbsent(keyOf(window), k -> new ArrayList<>()).add(callback);
            }
        }
    }

    private static Object keyOf(Window window) {
        return window != null ? window : NO_WINDOW;
    }

    private static Run activeRun(Window window) {
        synchronized (ACTIVE_RUNS) {
            Deque<Run> runs = ACTIVE_RUNS.get(keyOf(window));
            return runs == null ? null : runs.peek();
        }
    }

    /**
     * Reports progress to whichever progress dialog is showing over a window. Values set while no
     * dialog is showing are kept and can be read back.
     */
    public static class WindowDisplay {
        private final Window parentWindow;
        private volatile String statusMessage = "";
        private volatile String detailMessage = "";
        private volatile int percentCompleted = -1;

        public WindowDisplay(Window parentWindow) {
            this.parentWindow = parentWindow;
        }

        public Window getParentWindow() {
            return parentWindow;
        }

        public void setStatusMessage(String message) {
            statusMessage = message;
            Run run = activeRun(parentWindow);
            if (run != null) {
                run.setMessage(message);
            }
        }

        public String getStatusMessage() {
            return statusMessage;
        }

        public void setDetailMessage(String message) {
            detailMessage = message;
            Run run = activeRun(parentWindow);
            if (run != null) {
                run.setDetail(message);
            }
        }

        public String getDetailMessage() {
            return detailMessage;
        }

        /**
         * 0 to 100; the bar stops being indeterminate.
         */
        public void setPercentCompleted(int percent) {
            percentCompleted = percent;
            Run run = activeRun(parentWindow);
            if (run != null) {
                run.setPercent(percent);
            }
        }

        public int getPercentCompleted() {
            return percentCompleted;
        }

        public void setIndeterminateProgress(boolean indeterminate) {
            if (indeterminate) {
                setPercentCompleted(-1);
            } else if (percentCompleted < 0) {
                setPercentCompleted(0);
            }
        }

        /**
         * Whether the user has cancelled the progress dialog currently showing over the window.
         */
        public boolean isCancelled() {
            Run run = activeRun(parentWindow);
            return run != null && run.canceled;
        }
    }

    private static final class Run {
        final Object key;
        final Window owner;
        final List<Runnable> callbacks = new CopyOnWriteArrayList<>();
        volatile Runnable cancelHandler;
        volatile boolean canceled;
        volatile boolean done;
        volatile String message;
        volatile String detail = " ";
        volatile int percent = -1;
        Thread worker;
        JDialog dialog;
        JLabel messageLabel;
        JLabel detailLabel;
        JProgressBar progressBar;

        Run(Window owner, String message) {
            this.owner = owner;
            this.key = keyOf(owner);
            this.message = message;
        }

        <T> T runOnWorker(Callable<T> task) {
            Object[] result = new Object[1];
            Throwable[] error = new Throwable[1];
            createDialog();
            worker = new Thread(() -> {
                try {
                    result[0] = task.call();
                } catch (Throwable t) {
                    error[0] = t;
                } finally {
                    done = true;
                    EventQueue.invokeLater(this::closeDialog);
                }
            }, "Progress: " + message);
            worker.setDaemon(true);
            worker.start();
            if (!done) {
                // Modal: returns once closeDialog ran, after the work finished or was cancelled.
                dialog.setVisible(true);
            }
            if (canceled) {
                throw new CanceledException();
            }
            rethrow(error[0]);
            @SuppressWarnings("unchecked")
            T value = (T) result[0];
            return value;
        }

        <T> T runOnCurrentThread(Callable<T> task) {
            EventQueue.invokeLater(() -> {
                if (!done) {
                    createDialog();
                    dialog.setVisible(true);
                }
            });
            T value;
            try {
                value = task.call();
            } catch (Exception e) {
                if (canceled) {
                    throw new CanceledException();
                }
                rethrow(e);
                return null;
            } finally {
                done = true;
                EventQueue.invokeLater(this::closeDialog);
            }
            if (canceled) {
                throw new CanceledException();
            }
            return value;
        }

        /**
         * Throws the work's own exception, a checked one too, so callers can catch it by its type.
         */
        @SuppressWarnings("unchecked")
        private static <E extends Throwable> void rethrow(Throwable t) throws E {
            if (t != null) {
                throw (E) t;
            }
        }

        private void createDialog() {
            dialog = new JDialog(owner, "Progress", JDialog.ModalityType.APPLICATION_MODAL);
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    requestCancel();
                }
            });
            messageLabel = new JLabel();
            detailLabel = new JLabel();
            progressBar = new JProgressBar(0, 100);
            JButton cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(e -> requestCancel());
            JPanel panel = new JPanel(new MigLayout("insets dialog, wrap", "[grow, 350::]"));
            panel.add(messageLabel);
            panel.add(progressBar, "growx");
            panel.add(detailLabel, "growx, wmin 0");
            panel.add(cancelButton, "right, gaptop para");
            dialog.setContentPane(panel);
            update();
            dialog.pack();
            dialog.setResizable(false);
            dialog.setLocationRelativeTo(owner);
        }

        void setMessage(String text) {
            message = text;
            EventQueue.invokeLater(this::update);
        }

        void setDetail(String text) {
            detail = text == null || text.isEmpty() ? " " : text;
            EventQueue.invokeLater(this::update);
        }

        void setPercent(int value) {
            percent = value;
            EventQueue.invokeLater(this::update);
        }

        private void update() {
            if (dialog == null) {
                return;
            }
            messageLabel.setText(message);
            detailLabel.setText(detail);
            progressBar.setIndeterminate(percent < 0);
            if (percent >= 0) {
                progressBar.setValue(Math.min(percent, 100));
            }
        }

        private void requestCancel() {
            if (done || canceled) {
                return;
            }
            canceled = true;
            List<Runnable> actions = new ArrayList<>();
            if (cancelHandler != null) {
                actions.add(cancelHandler);
            }
            actions.addAll(callbacks);
            for (Runnable action : actions) {
                try {
                    action.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            if (worker != null) {
                worker.interrupt();
            }
            closeDialog();
        }

        private void closeDialog() {
            if (dialog != null) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        }
    }
}

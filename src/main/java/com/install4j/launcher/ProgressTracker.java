package com.install4j.launcher;

import com.melmedor.ArchiveListener;
import com.melmedor.ProgressCallback;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Splits the progress of a build among its media files. Each reporter owns a range of the overall
 * progress, which is the sum of what every reporter has done of its range. Reporters keep their
 * own indentation. While buffering, a reporter collects its lines and writes them as one block
 * when its task reaches the end of its range, so that tasks running in parallel do not mix their
 * lines.
 */
public class ProgressTracker {
    private final ProgressCallback root;
    private final boolean verbose;
    private final List<ProgressReporter> reporters = new ArrayList<>();
    private boolean bufferingAllowed = true;

    public ProgressTracker(ProgressCallback root, boolean verbose) {
        this.root = root;
        this.verbose = verbose;
    }

    /**
     * With false, reporters never buffer and write every line at once.
     */
    public void setBufferingAllowed(boolean bufferingAllowed) {
        this.bufferingAllowed = bufferingAllowed;
    }

    /**
     * A reporter for the range from start to end of the overall progress.
     */
    public ProgressReporter createReporter(float start, float end) {
        ProgressReporter reporter = new ProgressReporter(start, end);
        synchronized (reporters) {
            reporters.add(reporter);
        }
        return reporter;
    }

    private void progressChanged(@Nullable String message) {
        float total = 0;
        synchronized (reporters) {
            for (ProgressReporter reporter : reporters) {
                total += (reporter.end - reporter.start) * reporter.done;
            }
        }
        synchronized (root) {
            root.setProgress(message, Math.min(1f, total));
        }
    }

    public class ProgressReporter implements ArchiveListener {
        private final float start;
        private final float end;
        private volatile float done;
        private final List<String> indents = new ArrayList<>();
        private final List<String[]> buffer = new ArrayList<>();
        private boolean buffering;

        private ProgressReporter(float start, float end) {
            this.start = start;
            this.end = end;
        }

        /**
         * Switches buffering on or off and returns whether lines are now buffered. Buffering is
         * only switched on while the tracker allows it; switching it off writes what was
         * collected.
         */
        public synchronized boolean toggleBuffering(boolean on) {
            if (on) {
                buffering = bufferingAllowed;
            } else {
                flush();
                buffering = false;
            }
            return buffering;
        }

        @Override
        public boolean isVerbose() {
            return verbose;
        }

        @Override
        public synchronized void logMessage(String message, boolean err) {
            String line = String.join("", indents) + message;
            if (buffering) {
                buffer.add(new String[] {line, String.valueOf(err)});
            } else {
                synchronized (root) {
                    root.logMessage(line, err);
                }
            }
        }

        @Override
        public void setProgress(@Nullable String message, float progress) {
            done = Math.max(0f, Math.min(1f, progress));
            progressChanged(message);
            if (progress >= 1f) {
                synchronized (this) {
                    flush();
                    buffering = false;
                }
            }
        }

        @Override
        public void setStatus(String message) {
            synchronized (root) {
                root.setStatus(message);
            }
        }

        @Override
        public void setDetail(String message) {
            synchronized (root) {
                root.setDetail(message);
            }
        }

        @Override
        public synchronized void finish() {
            flush();
        }

        @Override
        public void setStep(int step) {
            synchronized (root) {
                root.setStep(step);
            }
        }

        @Override
        public synchronized void indent(String indent) {
            indents.add(indent);
        }

        @Override
        public synchronized void endStep() {
            if (!indents.isEmpty()) {
                indents.remove(indents.size() - 1);
            }
        }

        private void flush() {
            if (!buffer.isEmpty()) {
                synchronized (root) {
                    for (String[] line : buffer) {
                        root.logMessage(line[0], Boolean.parseBoolean(line[1]));
                    }
                }
                buffer.clear();
            }
        }
    }
}

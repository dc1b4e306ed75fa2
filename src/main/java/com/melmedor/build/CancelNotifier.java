package com.melmedor.build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells registered listeners that a build was cancelled, so work started outside the build
 * thread (downloads, external tools) can stop too.
 */
public class CancelNotifier {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean canceled;

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Marks the work as cancelled and runs the callbacks of every listener, in the order they
     * were added.
     */
    public void cancel() {
        canceled = true;
        for (Listener listener : listeners) {
            listener.runCallbacks();
        }
    }

    /**
     * Makes the notifier usable for the next build.
     */
    public void reset() {
        canceled = false;
    }

    public interface Listener {
        void runCallbacks();
    }
}

package com.install4j.jdkdownload.launcher.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread-local state that a build sets on its thread and that must not outlive the build, since
 * the thread may run the next build with another project.
 */
public final class ThreadLocalCleanup {
    private static final List<ThreadLocal<?>> threadLocals = new CopyOnWriteArrayList<>();

    private ThreadLocalCleanup() {
    }

    public static void register(ThreadLocal<?> threadLocal) {
        if (!threadLocals.contains(threadLocal)) {
            threadLocals.add(threadLocal);
        }
    }

    /**
     * Removes the values of all registered thread locals for the calling thread.
     */
    public static void cleanup() {
        for (ThreadLocal<?> threadLocal : threadLocals) {
            threadLocal.remove();
        }
    }
}

package com.melmedor.launcher;

/**
 * How a launcher runs its application: with a window, in a terminal, or as a background service
 * that is started and stopped by the system.
 */
public enum ExecutableType {
    GUI,
    CONSOLE,
    SERVICE
}

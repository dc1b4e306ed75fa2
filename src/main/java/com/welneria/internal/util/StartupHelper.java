package com.welneria.internal.util;

/**
 * JVM setup for command-line programs, done first in main.
 */
public final class StartupHelper {
    private StartupHelper() {
    }

    /**
     * Runs AWT headless, so no display is needed, and lets network connections (such as JDK
     * downloads) use the system proxy settings. Settings given on the command line are kept.
     */
    public static void initialize() {
        setIfAbsent("java.awt.headless", "true");
        setIfAbsent("java.net.useSystemProxies", "true");
    }

    private static void setIfAbsent(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}

package com.install4j.jdkdownload.macos;

/**
 * A macOS media file that installs the application as one bundle.
 */
public interface MacSingleBundle {
    /**
     * The path of the bundle without ".app", relative to the installation directory.
     */
    String getBundlePath();
}

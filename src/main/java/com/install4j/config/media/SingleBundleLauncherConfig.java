package com.install4j.config.media;

/**
 * A macOS media file that packs the application into one bundle started by one launcher.
 */
public interface SingleBundleLauncherConfig {
    /**
     * The name of the bundle without ".app".
     */
    String getBundleName(boolean resolve);

    void setBundleName(String bundleName);

    /**
     * The ID of the launcher that starts the bundle.
     */
    String getLauncherId();

    void setLauncherId(String launcherId);
}

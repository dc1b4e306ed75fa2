/*
 * Each build state pairs the text for the progress panel's status label with an icon file name.
 * getIcon loads the icon through DialogUtil on every call, and toString returns the text so that
 * lists show it.
 */
package com.install4j.gui;

import com.install4j.DialogUtil;

import javax.swing.Icon;

/**
 * The state of a build as the progress panel shows it.
 */
public enum ProgressState {
    IDLE("Ready", "progress_idle.png"),
    RUNNING("Building", "progress_running.png"),
    SUCCESS("Build finished", "progress_success.png"),
    FAILED("Build failed", "progress_failed.png"),
    CANCELLED("Build cancelled", "progress_cancelled.png");

    private final String text;
    private final String iconName;

    ProgressState(String text, String iconName) {
        this.text = text;
        this.iconName = iconName;
    }

    public String getText() {
        return text;
    }

    public Icon getIcon() {
        return DialogUtil.loadIcon(iconName);
    }

    @Override
    public String toString() {
        return text;
    }
}

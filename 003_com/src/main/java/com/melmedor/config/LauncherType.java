package com.melmedor.config;

/**
 * The kind of executable a config produces.
 */
public enum LauncherType {
    GUI("GUI application"),
    CONSOLE("Console application"),
    SERVICE("Service");

    private final String text;

    LauncherType(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}

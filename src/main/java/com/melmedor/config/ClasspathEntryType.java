package com.melmedor.config;

/**
 * The path a path entry belongs to. The text names the path in messages and titles.
 */
public enum ClasspathEntryType {
    CLASSPATH("class path"),
    MODULE("module path");

    private final String text;

    ClasspathEntryType(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}

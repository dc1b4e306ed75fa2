package com.install4j.api.context;

/**
 * Whether an installed file replaces a file that already exists at its target.
 */
public enum OverwriteMode {
    ALWAYS, NEVER, IF_NEWER
}

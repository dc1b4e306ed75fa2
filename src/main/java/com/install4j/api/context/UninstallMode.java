package com.install4j.api.context;

/**
 * Whether the uninstaller removes an installed file.
 */
public enum UninstallMode {
    ALWAYS, NEVER, IF_CREATED
}

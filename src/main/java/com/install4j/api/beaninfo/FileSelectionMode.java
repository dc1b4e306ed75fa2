package com.install4j.api.beaninfo;

/**
 * What a file property's chooser lets the user pick.
 */
public enum FileSelectionMode {
    FILES_ONLY,
    DIRECTORIES_ONLY
}

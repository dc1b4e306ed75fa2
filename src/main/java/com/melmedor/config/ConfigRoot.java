package com.melmedor.config;

import java.io.File;

/**
 * The object a tree of config beans belongs to, normally a project. Beans resolve their stored
 * paths and variables through it.
 */
public interface ConfigRoot {
    /**
     * The directory that relative paths in the config are relative to.
     */
    File getBaseDirectory();

    /**
     * Returns text with all variables replaced by their values.
     */
    String replaceVariables(String text);
}

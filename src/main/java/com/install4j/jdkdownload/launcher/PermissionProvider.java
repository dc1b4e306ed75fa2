package com.install4j.jdkdownload.launcher;

/**
 * Chooses the Unix mode of the entries a file set is written as.
 */
public interface PermissionProvider {
    int getMode(FileSet fileSet);
}

package com.melmedor.config.classpath;

/**
 * A path entry that can be marked so that a problem with it stops the launcher instead of being
 * skipped.
 */
public interface FailOnErrorEntry {
    boolean isFailOnError();

    void setFailOnError(boolean failOnError);
}

package com.melmedor.config.classpath.entries;

import com.melmedor.config.ConfigRoot;

/**
 * An environment variable whose value, a path list, is added to the path when the executable
 * starts.
 */
public class EnvVarEntry extends NamedPathEntry {

    public EnvVarEntry(ConfigRoot root) {
        super(root, "envVar");
    }

    @Override
    public String toString() {
        return "$" + getName(false);
    }
}

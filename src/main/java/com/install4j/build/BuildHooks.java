package com.install4j.build;

import java.util.Set;

/**
 * What code that extends a build, such as a build script, can ask the running build.
 */
public final class BuildHooks {
    private BuildHooks() {
    }

    /**
     * A running build, as its extensions see it.
     */
    public interface Listener {
        /**
         * The names of the extension settings that are defined as "sys.ext." compiler variables or
         * "install4j.sys.ext." system properties.
         */
        Set<String> getSystemExtensionNames();

        /**
         * The value of an extension setting, or defaultValue if it is not set.
         */
        String getExtensionValue(String name, String defaultValue);
    }
}

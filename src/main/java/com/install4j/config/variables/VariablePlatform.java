package com.install4j.config.variables;

/**
 * A platform on which a runtime variable is available.
 */
public enum VariablePlatform {
    WINDOWS,
    MACOS,
    UNIX
}

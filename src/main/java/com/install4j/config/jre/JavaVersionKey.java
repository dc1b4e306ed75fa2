package com.install4j.config.jre;

/**
 * The Java version requirements a JRE bundling choice is checked against.
 */
public enum JavaVersionKey {
    MIN_VERSION,
    MAX_VERSION
}

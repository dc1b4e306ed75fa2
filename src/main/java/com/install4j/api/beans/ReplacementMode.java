package com.install4j.api.beans;

/**
 * How replaced variable values are inserted into a text.
 */
public enum ReplacementMode {
    /** Values are inserted as they are. */
    PLAIN,
    /** Values are escaped for XML and HTML text. */
    XML
}

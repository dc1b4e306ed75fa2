package com.install4j;

/**
 * A Java runtime known by its version, such as "1.8.0_202" or "11.0.2".
 */
public class JavaInfo {
    private final String version;

    public JavaInfo(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Java 9 and later number their versions without the leading "1.".
     */
    public boolean isJava9Plus() {
        return !version.startsWith("1.");
    }
}

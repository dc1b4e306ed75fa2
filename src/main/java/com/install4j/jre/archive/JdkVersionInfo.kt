package com.install4j.jre.archive

import com.welneria.internal.util.JavaVersionUtil

/**
 * Holds version metadata used when bundling the JRE.
 */
class JdkVersionInfo(val version: String) {
    /**
     * The major Java version (8, 11, etc.).
     */
    val majorVersion: Int
        get() {
            return JavaVersionUtil.getMajorVersion(version)
        }

    /**
     * Whether this version does not use the old "1." prefix, i.e. is Java 9 or later.
     */
    val isJava9OrLater: Boolean
        get() {
            // Old versions look like "1.8.0_202" and newer ones like "11.0.2", so only the leading
            // "1." marks pre-9 versions.
            return !version.startsWith("1.")
        }
}

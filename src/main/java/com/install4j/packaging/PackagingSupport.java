package com.install4j.packaging;

import com.install4j.jrebundle.JarConfig;

/**
 * Settings shared by the package builders.
 */
final class PackagingSupport {
    private PackagingSupport() {
    }

    /**
     * Whether Unix archives also carry the libraries that let them be used on macOS; on unless
     * the "unixMacCompatibility" extension setting is false.
     */
    static boolean includeAdditionalFiles(JarConfig variables) {
        return variables.getBoolean("unixMacCompatibility", true);
    }
}

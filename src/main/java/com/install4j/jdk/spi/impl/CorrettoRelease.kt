/*
 * Serves a Corretto release's per-platform downloads through the JdkDownload API and turns its
 * version into a standard version string.
 */
package com.install4j.jdk.spi.impl

internal class CorrettoRelease(displayName: String, configKey: String, private val version: String, private val majorVersion: Int, private val downloads: List<CorrettoDownload>) :
        JdkDownload(displayName, configKey) {

    override fun getPlatforms(): List<String> = downloads.map(CorrettoDownload::platform)

    /**
     * When two downloads share a platform, the first one in the list wins; an unknown platform
     * gives null.
     */
    override fun getFileName(platform: String): String? {
        return downloads.firstOrNull { it.platform == platform }?.fileName
    }

    override fun getDownloadUrl(platform: String): String? {
        return downloads.firstOrNull { it.platform == platform }?.downloadUrl
    }

    /**
     * Java 8 uses the legacy form, e.g. patch 292 gives "1.8.0_292"; later majors give "17" for
     * patch 0 and "17.0.5" for patch 5.
     */
    override fun getVersionString(): String {
        // Maps the Corretto version to a standard version string, e.g. 11.0.11.9 -> 11.0.11
        val patchNumber = getPatchNumber(version, majorVersion)
        return if (majorVersion == 8) {
            if (patchNumber > 0) "1.8.0_${patchNumber}" else "1.8.0"
        } else {
            if (patchNumber == 0) majorVersion.toString() else "$majorVersion.0.${patchNumber}"
        }
    }

}

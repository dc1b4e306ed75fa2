/*
 * Wraps one release's SemeruDownload list: platform lookups scan it for the first matching entry
 * and return its file name or URL, or null when none matches. The version text is built from
 * majorVersion and the inherited versionList.
 */
package com.install4j.jdk.spi.impl

class JdkRelease(
    displayName: String, configKey: String, version: String, versionList: List<Int>,
    private val majorVersion: Int, private val downloads: List<SemeruDownload>
) : JdkBuildGroup(displayName, configKey, version, versionList) {
    /**
     * A platform listed twice in downloads appears twice here, in list order.
     */
    override fun getPlatforms(): List<String> {
        return downloads.map { it.platform }
    }

    override fun getFileName(platform: String): String? {
        // If a platform appears twice, the first entry wins.
        return downloads.firstOrNull { it.platform == platform }?.fileName
    }

    override fun getDownloadUrl(platform: String): String? {
        return downloads.firstOrNull { it.platform == platform }?.downloadUrl
    }

    /**
     * [8, 292] gives "1.8.0_292"; [17, 0, 0] gives "17"; [17, 0, 5] gives "17.0.5".
     */
    override fun getVersionString(): String =
        if (majorVersion == 8 && versionList.size >= 2) {
            "1.8.0_" + versionList.get(1)
        } else if (versionList.size < 3 || versionList.get(2) <= 0) {
            majorVersion.toString()
        } else {
            // Elements past the third are dropped, so [17, 0, 5, 1] gives "17.0.5".
            versionList.subList(0, 3).joinToString(".")
        }
}

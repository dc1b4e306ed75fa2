/*
 * A build group that can store an explicit file name for each platform next to the download URL.
 */
package com.install4j.jdk.spi.impl

internal class MappedRelease(displayName: String, configKey: String, version: String, versionList: List<Int>) :
        JdkBuildGroup(displayName, configKey, version, versionList) {

    private val fileNames = mutableMapOf<String, String>()

    /**
     * Sets the URL and the file name together, so both maps stay keyed by the same platforms.
     */
    fun addDownload(platform: String, url: String, fileName: String) {
        putDownloadUrl(platform, url)
        fileNames[platform] = fileName
    }

    override fun getFileName(platform: String): String? {
        // Platforms without a stored name fall back to the name derived from the URL.
        return fileNames[platform] ?: super.getFileName(platform)
    }

}

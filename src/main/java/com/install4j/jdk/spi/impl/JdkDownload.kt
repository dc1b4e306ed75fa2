/*
 * Stores a release's download URLs keyed by platform, and derives the platform list and file names
 * from them for the release node interface.
 */
package com.install4j.jdk.spi.impl

import com.install4j.jdk.spi.JdkReleaseNode
import java.io.File
import java.net.URL

open class JdkDownload(displayName: String, private val configKey: String) : JdkNode(displayName), JdkReleaseNode {

    private val downloadUrls = mutableMapOf<String, String>()

    /**
     * Copies the given entries, so later changes to the caller's map do not reach this node.
     */
    constructor(displayName: String, downloadUrls: Map<String, String>, configKey: String) : this(displayName, configKey) {
        this.downloadUrls.putAll(downloadUrls)
    }

    fun putDownloadUrl(platform: String, url: String) {
        downloadUrls[platform] = url
    }

    override fun getDownloadUrl(platform: String): String? = downloadUrls[platform]

    /**
     * Uses the last segment of the URL path, so query text is dropped; a malformed URL throws
     * MalformedURLException.
     */
    override fun getFileName(platform: String): String? = getDownloadUrl(platform)?.let { File(URL(it).path).name }

    override fun getConfigKey(): String = configKey

    /**
     * Platforms are returned in alphabetical order, whatever order they were added in.
     */
    override fun getPlatforms(): List<String> = downloadUrls.keys.sorted()

    /**
     * Subclasses override this; plain downloads report no version.
     */
    open fun getVersionString(): String? = null
}

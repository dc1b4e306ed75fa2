/*
 * Release node that maps platform names to download URLs. It derives each platform's file name
 * from its URL and lists platforms in sorted order.
 */
package com.install4j.jdk.spi.impl

import com.install4j.jdk.spi.JdkReleaseNode
import java.io.File
import java.net.URL

open class ReleaseNode(displayName: String, private val configKey: String) : BaseNode(displayName), JdkReleaseNode {
    private val downloadUrls: MutableMap<String, String> = LinkedHashMap()

    constructor(displayName: String, downloadUrls: Map<String, String>, configKey: String) : this(
        displayName,
        configKey
    ) {
        this.downloadUrls.putAll(downloadUrls)
    }

    fun putDownloadUrl(platform: String, url: String) {
        downloadUrls[platform] = url
    }

    override fun getDownloadUrl(platform: String): String? {
        return downloadUrls[platform]
    }

    override fun getFileName(platform: String): String? {
        val downloadUrl = getDownloadUrl(platform)
        return if (downloadUrl != null) File(URL(downloadUrl).getPath()).getName() else null
    }

    override fun getConfigKey(): String {
        return configKey
    }

    override fun getPlatforms(): List<String> {
        return downloadUrls.keys.sorted()
    }

    /**
     * Null by default; subclasses may override it.
     */
    open val sourceLabel: String?
        get() = null
}

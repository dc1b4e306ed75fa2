/*
 * Release node whose file name is the URL text after its first '='. Without an '=', the whole URL
 * is returned.
 */
package com.install4j.jdk.spi.impl

class UrlQueryReleaseNode(displayName: String, configKey: String, version: String) :
    JdkVersion(displayName, configKey, version) {
    override fun getFileName(platform: String): String? {
        val downloadUrl = getDownloadUrl(platform)
        return downloadUrl?.substringAfter("=")
    }
}

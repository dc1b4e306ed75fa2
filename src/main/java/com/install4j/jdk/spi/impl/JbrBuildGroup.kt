/*
 * A build group whose download file names are taken from the URL's query text.
 */
package com.install4j.jdk.spi.impl

class JbrBuildGroup internal constructor(displayName: String, configKey: String, version: String, versionList: List<Int>) :
        JdkBuildGroup(displayName, configKey, version, versionList) {

    override fun getFileName(platform: String): String? {
        // Takes the text after the first "=", e.g. "x?file=jbr.tar.gz" gives "jbr.tar.gz"; with no
        // "=" the whole URL comes back.
        return getDownloadUrl(platform)?.substringAfter("=")
    }

}

/*
 * Maps an archive entry name to a target name through the supplied function and skips macOS
 * resource forks.
 */
package com.install4j.jdk

import com.install4j.jdk.spi.JdkProvider
import com.install4j.jdk.spi.impl.resolveEntryPath

internal class ArchiveEntryFilter(
    private val provider: JdkProvider,
    private val jdkInfo: JdkInfo,
    private val platform: String,
    private val prefix: String,
    private val function: (String, String?) -> String?
) : (String) -> String? {
    override fun invoke(entryName: String): String? = mapEntryName(entryName)

    fun mapEntryName(entryName: String): String? {
        if (entryName.contains("/._")) {
            // eliminate mac resource forks
            return null
        }
        val filePath = resolveEntryPath(entryName, provider, jdkInfo.getSourceName(), platform)
        // pathInJdk is the path with the prefix removed, or null outside it; with prefix "jdk/",
        // the path "jdk/bin/java" gives "bin/java".
        val pathInJdk = if (filePath.startsWith(prefix)) filePath.removePrefix(prefix) else null
        return function(filePath, pathInJdk)
    }
}

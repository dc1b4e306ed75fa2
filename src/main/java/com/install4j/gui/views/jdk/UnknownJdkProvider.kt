/*
 * Placeholder JdkProvider for an ID the registry does not know. It reports that ID, has no
 * releases, returns null for every release or platform lookup, and leaves archive paths unchanged.
 */
package com.install4j.gui.views.jdk

import com.install4j.jdk.spi.JdkNode
import com.install4j.jdk.spi.JdkProvider
import com.install4j.jdk.spi.JdkReleaseNode
import java.io.File

class UnknownJdkProvider(val providerId: String): JdkProvider {
    override fun getId(): String = providerId

    override fun getReleases(): Collection<JdkNode> = emptyList()

    override fun getByConfigKey(configKey: String): JdkReleaseNode? = null

    override fun getLatestByCategoryKey(categoryKey: String, platform: String): JdkReleaseNode? = null

    override fun getPlatformsByCategoryKey(categoryKey: String): MutableList<String>? = null

    /**
     * No archive prefix is stripped; the path comes back exactly as it was given.
     */
    override fun removeArchivePrefix(relativeFile: File, release: String, platform: String): File = relativeFile
}

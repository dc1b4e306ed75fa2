package com.install4j.jdk

/**
 * A JDK configured as a release of a JDK provider.
 */
interface JdkSourceConfig : JdkInfo {
    fun getProviderId(): String

    /**
     * A release key of the provider, or "category/latest" for the newest release of a category.
     */
    fun getReleaseConfigKey(): String

    override fun getSourceUrl(): String = getProviderId()

    override fun getSourceName(): String = getReleaseConfigKey()
}

package com.install4j.jdk

/**
 * JdkInfo where the provider id serves as source URL and the release as source name.
 */
class ProviderJdkSourceConfig(private val jdkProviderId: String, private val release: String): JdkInfo {
    override fun getSourceUrl(): String = jdkProviderId

    override fun getSourceName(): String = release
}

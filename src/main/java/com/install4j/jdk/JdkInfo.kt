package com.install4j.jdk

/**
 * Both values feed the cache key computed in computeCacheKey.
 */
interface JdkInfo {
    fun getSourceUrl(): String
    fun getSourceName(): String
}

/**
 * For a JDK from a provider, the source URL is the provider id and the source name the release key.
 */
fun JdkInfo.providerId(): String = getSourceUrl()

fun JdkInfo.sourceKey(): String = getSourceName()

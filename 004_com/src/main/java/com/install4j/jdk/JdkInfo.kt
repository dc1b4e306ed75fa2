package com.install4j.jdk

/**
 * Both values feed the cache key computed in computeCacheKey.
 */
interface JdkInfo {
    val sourceUrl: String
    val sourceName: String
}

/*
 * Builds a cache key as a digest over the source URL, then the source name, then the platform;
 * changing this order changes the keys already in use.
 */
package com.install4j.jdk

import java.security.MessageDigest

fun computeCacheKey(jdkSourceConfig: JdkInfo, platform: String): String {
    return computeSha1Hex {
        updateDigest(jdkSourceConfig)
        update(platform)
    }
}

fun MessageDigest.updateDigest(jdkSourceConfig: JdkInfo) {
    update(jdkSourceConfig.getSourceUrl())
    update(jdkSourceConfig.getSourceName())
}

package com.install4j.jdk.spi.impl

import com.install4j.jdk.spi.JdkCategoryNode
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Drops every feature version whose release fetch returned null.
 */
internal suspend fun loadReleases(provider: AdoptOpenJdkProvider): List<JdkCategoryNode> =
    provider.mapAsync(provider.availableReleases) { featureVersion: Int -> provider.getFeatureReleases(featureVersion) }
        .filterNotNull()

/**
 * Feature versions the provider offers releases for, newest first, e.g. [17, 11, 8]. Read from
 * the provider's release groups, which are named after their feature version.
 */
internal val AdoptOpenJdkProvider.availableReleases: List<Int>
    get() = getReleaseList().mapNotNull { it.displayName.toIntOrNull() }

/**
 * The release group of one feature version, or null if the provider has no releases for it.
 */
internal fun AdoptOpenJdkProvider.getFeatureReleases(featureVersion: Int): JdkCategoryNode? =
    getReleaseList().firstOrNull { it.displayName == featureVersion.toString() } as? JdkCategoryNode

/**
 * Runs the transform for all items concurrently; results keep the order of the items.
 */
internal suspend fun <T, R> AdoptOpenJdkProvider.mapAsync(items: Iterable<T>, transform: suspend (T) -> R): List<R> = coroutineScope {
    items.map { async { transform(it) } }.awaitAll()
}

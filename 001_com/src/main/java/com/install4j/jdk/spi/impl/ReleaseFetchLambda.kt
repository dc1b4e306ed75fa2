package com.install4j.jdk.spi.impl

/**
 * Drops every feature version whose release fetch returned null.
 */
internal suspend fun loadReleases(provider: AdoptOpenJdkProvider): List<CategoryNode> =
    provider.mapAsync(provider.availableReleases) { featureVersion: Int -> provider.getFeatureReleases(featureVersion) }
        .filterNotNull()

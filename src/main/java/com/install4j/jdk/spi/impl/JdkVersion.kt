/*
 * Orders release nodes by the integer runs in their version strings, and by display name when
 * those tie.
 */
package com.install4j.jdk.spi.impl

open class JdkVersion(displayName: String, configKey: String, val version: String) : ReleaseNode(displayName, configKey), Comparable<JdkVersion> {
    override fun compareTo(other: JdkVersion): Int {
        // Versions compare by their numbers, so "9" sorts before "10".
        val byNumbers = compareVersions(versionNumbers(version), versionNumbers(other.version))
        if (byNumbers != 0) return byNumbers
        return displayName.compareTo(other.displayName)
    }

    /**
     * Takes every digit run in order, so "1.8.0_292" gives [1, 8, 0, 292]; a run too long for Int
     * makes toInt throw.
     */
    private fun versionNumbers(version: String) = Regex("\\d+").findAll(version).map { it.value.toInt() }.toList()
}

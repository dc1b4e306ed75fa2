/*
 * Orders JDK build groups by their numeric version list, then by the version string, then by
 * display name, and compareTo uses this chain, so sorting yields that order.
 */
package com.install4j.jdk.spi.impl

open class JdkBuildGroup(displayName: String, configKey: String, val version: String, val versionList: List<Int>) :
    JdkDownload(displayName, configKey), Comparable<JdkBuildGroup> {
    fun compareVersions(other: JdkBuildGroup): Int {
        val comparison = compareVersions(versionList, other.versionList)
        if (comparison != 0) {
            return comparison
        }
        // This tie-break compares strings character by character, so "10" sorts before "9" here.
        val versionComparison = version.compareTo(other.version)
        if (versionComparison != 0) {
            return versionComparison
        }
        return displayName.compareTo(other.displayName)
    }

    override fun compareTo(other: JdkBuildGroup): Int {
        return compareVersions(other)
    }
}

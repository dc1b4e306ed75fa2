package com.install4j.jdk.spi.impl

open class JdkVersion(displayName: String, configKey: String, val version: String) : ReleaseNode(displayName, configKey), Comparable<JdkVersion> {
    override fun compareTo(other: JdkVersion): Int {
        // Versions compare as plain strings, so "10" sorts before "9".
        val r = version.compareTo(other.version)
        if (r != 0) return r
        return displayName.compareTo(other.displayName)
    }
}

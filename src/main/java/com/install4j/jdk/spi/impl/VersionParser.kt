/*
 * Reads a patch number from a version string for a given major version, returning 0 when the
 * format doesn't match or parsing fails.
 */
package com.install4j.jdk.spi.impl

private const val baseUrl = "https://corretto.aws/downloads/resources/"

internal fun getPatchNumber(version: String, majorVersion: Int): Int {
    return try {
        if (majorVersion == 8) {
            // For example, "8u292-b10" yields 292.
            return version.substring(2, 5).toInt()
        }
        if (version.startsWith("$majorVersion.0.")) {
            // For example, "11.0.12+7" yields 12.
            return version.substringAfter("$majorVersion.0.").substringBefore('.').substringBefore('-').substringBefore('_').substringBefore('+').toInt()
        }
        0
    } catch (e: Exception) {
        e.printStackTrace()
        0
    }
}

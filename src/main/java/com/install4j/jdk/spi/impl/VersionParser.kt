package com.install4j.jdk.spi.impl

private const val baseUrl = "https://corretto.aws/downloads/resources/"

internal fun getPatchNumber(s: String, majorVersion: Int): Int {
    return try {
        if (majorVersion == 8) {
            return s.substring(2, 5).toInt()
        }
        if (s.startsWith("$majorVersion.0.")) {
            return s.substringAfter("$majorVersion.0.").substringBefore('.').substringBefore('-').substringBefore('_').substringBefore('+').toInt()
        }
        0
    } catch (e: Exception) {
        e.printStackTrace()
        0
    }
}

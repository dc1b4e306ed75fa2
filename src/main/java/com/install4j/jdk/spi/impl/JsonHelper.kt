/*
 * Converts a JSON array of numbers into an IntArray, and a small entry point prints the result of
 * comparing two version lists.
 */
package com.install4j.jdk.spi.impl

import org.json.JSONObject

internal fun JSONObject.optIntArray(key: String): IntArray? {
    val jsonVersionArray = this.optJSONArray(key)
    if (jsonVersionArray == null) {
        return null
    }
    val versionArray = IntArray(jsonVersionArray.length())
    for (i in 0 until jsonVersionArray.length()) {
        // A non-Number element makes this cast throw, and a fractional number is truncated by
        // toInt.
        versionArray[i] = (jsonVersionArray.get(i) as Number).toInt()
    }
    return versionArray
}

fun main() {
    val comparison = compareVersions(
        listOf(11, 0, 1),
        listOf(11, 0, 2)
    )
    println(comparison)
}

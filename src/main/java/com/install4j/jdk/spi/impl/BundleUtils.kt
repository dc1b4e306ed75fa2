/*
 * Normalizes archive entry names to forward-slash relative paths, and pads version number lists
 * with trailing zeros.
 */
package com.install4j.jdk.spi.impl

import com.install4j.jdk.spi.JdkProvider
import java.io.File
import kotlin.math.max

const val responsesFolder = "responses"

fun resolveEntryPath(entryName: String, jdkProvider: JdkProvider, release: String, platform: String): String {
    return File(entryName.removePrefix("./")).let { file -> jdkProvider.removeArchivePrefix(file, release, platform) }.invariantSeparatorsPath
}

/**
 * Example: [11, 0].padRight(4) gives [11, 0, 0, 0], while a list of size minLength or more gets no
 * zeros added.
 */
fun List<Int>.padRight(minLength: Int): List<Int> = this + MutableList(max(0, minLength - size)) {0}

/*
 * Stores a list of text pages with an etag in a versioned binary file named after the cache name
 * inside a directory, and reads it back. savePages writes the stream to a temporary file and only
 * then moves it to the cache name. loadPages reads the same layout in the same order. A missing
 * file, a different format version, or any read error makes loadPages return null rather than
 * throw.
 */
package com.install4j.jdk.spi.impl

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets

private const val FORMAT_VERSION = 1

// Cache layout: format version, etag, page count, then each page as length-prefixed UTF-8 bytes.
fun loadPages(name: String, directory: File): Pair<String, List<String>>? {
    val cacheFile = cacheFile(directory, name)
    if (!cacheFile.isFile) {
        return null
    }
    try {
        DataInputStream(BufferedInputStream(FileInputStream(cacheFile), 8192)).use { inputStream ->
            val formatVersion = inputStream.readInt()
            // A file written in another layout is treated as no cache at all instead of being
            // misread.
            if (formatVersion != FORMAT_VERSION) {
                return null
            }
            val etag = inputStream.readUTF()
            val pageCount = inputStream.readInt()
            val pages: MutableList<String> = ArrayList()
            for (i in 0 until pageCount) {
                val bytesLength = inputStream.readInt()
                val bytes = ByteArray(bytesLength)
                inputStream.readFully(bytes)
                pages.add(String(bytes, StandardCharsets.UTF_8))
            }
            return Pair(etag, pages)
        }
    } catch (e: Exception) {
        // Read errors such as a truncated file are only printed, and the method falls through to
        // return null.
        e.printStackTrace()
    }
    return null
}

fun savePages(name: String, directory: File, etag: String, pages: List<String>) {
    try {
        directory.mkdirs()
        // The temporary file gets a random name, so a write that fails midway never occupies the
        // "<name>.cache" name.
        val outputFile = File.createTempFile(name, ".cache", directory)
        DataOutputStream(BufferedOutputStream(FileOutputStream(outputFile), 8192)).use { out ->
            out.writeInt(FORMAT_VERSION)
            out.writeUTF(etag)
            out.writeInt(pages.size)
            pages.forEach { page ->
                val bytes = page.toByteArray()
                out.writeInt(bytes.size)
                out.write(bytes)
            }
        }
        val cacheFile = cacheFile(directory, name)
        // The old cache is deleted first so the rename has a free target name.
        cacheFile.delete()
        outputFile.renameTo(cacheFile)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

private fun cacheFile(directory: File, name: String): File {
    return File(directory, "$name.cache")
}

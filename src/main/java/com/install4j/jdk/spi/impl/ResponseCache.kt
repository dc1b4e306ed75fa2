/*
 * Caches an etag and a list of response pages in a binary "<name>.cache" file. The file holds a
 * format version int, the etag as modified UTF-8, a page count, and then each page as a byte
 * length followed by its UTF-8 bytes. readPages and writePages must follow this same order, and
 * any failure in either one is printed rather than thrown.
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

fun readPages(name: String, directory: File): Pair<String, MutableList<String>>? {
    val file = cacheFile(directory, name)
    if (file.isFile) {
        try {
            file.inputStream().buffered().let(::DataInputStream).use { stream ->
                if (stream.readInt() == FORMAT_VERSION) {
                    val etag = stream.readUTF()
                    // A stored count of 0 makes the range 1..0 empty, so the result is an empty
                    // page list.
                    val pages = (1..stream.readInt()).map {
                        val bytes = ByteArray(stream.readInt())
                        stream.readFully(bytes)
                        String(bytes, StandardCharsets.UTF_8)
                    }.toMutableList()
                    return Pair(etag, pages)
                }
            }
       } catch (e: Exception) {
           e.printStackTrace()
       }
    }
    return null
}

fun writePages(name: String, directory: File, etag: String, pages: List<String>) {
    try {
        directory.mkdirs()
        // Writes to a temporary file first, so a failed write leaves any existing cache file
        // untouched.
        File.createTempFile(name, ".cache", directory).let { tmp ->
            tmp.outputStream().buffered().let(::DataOutputStream).use { stream ->
                stream.writeInt(FORMAT_VERSION)
                // writeUTF throws for an etag over 65535 encoded bytes, and the catch below
                // handles that.
                stream.writeUTF(etag)
                stream.writeInt(pages.size)
                pages.forEach {
                    // Kotlin's toByteArray defaults to UTF-8, which matches the decoding in
                    // readPages.
                    val bytes = it.toByteArray()
                    stream.writeInt(bytes.size)
                    stream.write(bytes)
                }
            }
            with(cacheFile(directory, name)) {
                // Removes the old file before the rename, because File.renameTo can fail when the
                // target exists on some platforms.
                delete()
                tmp.renameTo(this)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

private fun cacheFile(directory: File, name: String): File = File(directory, "${name}.cache")

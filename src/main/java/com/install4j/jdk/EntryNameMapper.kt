/*
 * Adapts a function from entry name to mapped name into an ArchiveUtil entry mapper.
 */
package com.install4j.jdk

import com.welneria.internal.io.ArchiveUtil

/**
 * The function's result is returned unchanged, with no extra checks.
 */
internal class EntryNameMapper(private val mapper: (String) -> String?) : ArchiveUtil.EntryMapper {
    /**
     * Null skips the entry.
     */
    override fun mapEntry(entryName: String): String? = mapper(entryName)
}

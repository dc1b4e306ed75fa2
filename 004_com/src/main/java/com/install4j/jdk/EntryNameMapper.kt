package com.install4j.jdk

import com.welneria.internal.io.ArchiveUtil

internal class EntryNameMapper(private val mapper: (String) -> String) : ArchiveUtil.EntryMapper {
    /**
     * The mapper returns a non-null String, so this never returns null even though the interface
     * allows it.
     */
    override fun mapEntry(entryName: String): String? = mapper(entryName)
}

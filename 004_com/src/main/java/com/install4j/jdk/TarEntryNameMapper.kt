package com.install4j.jdk

import com.install4j.runtime.beans.actions.files.AbstractExtractArchiveAction
import com.install4j.runtime.installer.helper.content.apache.archivers.tar.TarArchiveEntry

/**
 * Only the entry name reaches the mapper; the other tar entry attributes are ignored.
 */
internal class TarEntryNameMapper(private val mapper: (String) -> String) : AbstractExtractArchiveAction.TarEntryMapper {
    override fun mapEntry(entry: TarArchiveEntry): String {
        return mapper(entry.getName())
    }

}

package com.install4j.jdk

import com.install4j.runtime.beans.actions.files.AbstractExtractArchiveAction
import org.apache.commons.compress.archivers.tar.TarArchiveEntry

/**
 * Only the entry name reaches the mapper; the other tar entry attributes are ignored. Null skips the
 * entry.
 */
internal class TarEntryNameMapper(private val mapper: (String) -> String?) : AbstractExtractArchiveAction.TarEntryMapper {
    override fun mapEntry(entry: TarArchiveEntry): String? {
        return mapper(entry.getName())
    }

}

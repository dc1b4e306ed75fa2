package com.melmedor.wizard.artifact

import com.melmedor.wizard.common.entry.EntryTypeDescriptor

/**
 * Suffixes of the archives offered by the archive chooser.
 */
val ARCHIVE_SUFFIXES = arrayOf("jar", "zip")

/**
 * A kind of class or module path entry.
 */
interface ArtifactEntryTypeDescriptor : EntryTypeDescriptor {
    /**
     * Optional kinds are offered only while the list fails on errors; no kind is optional unless
     * it says so.
     */
    fun isOptional(): Boolean = false
}

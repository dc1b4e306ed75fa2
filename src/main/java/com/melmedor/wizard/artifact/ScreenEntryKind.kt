/*
 * Lists the kinds of module path entries, pairing each button text with the entry class and the
 * editing panel that the dialog uses. Unlike the class path kinds, there is no scan directory or
 * environment variable kind, and compiler variables get a different panel.
 */
package com.melmedor.wizard.artifact

import com.melmedor.c.c.paths.RelativePrefixPathPanel
import com.melmedor.config.ConfigBean
import com.melmedor.config.classpath.entries.ArchiveEntry
import com.melmedor.config.classpath.entries.DirectoryEntry
import com.melmedor.config.classpath.entries.VariableEntry
import com.melmedor.wizard.common.entry.EntryPanel

/**
 * The kinds of module path entries.
 */
enum class ScreenEntryKind(
    private val text: String,
    private val configClass: Class<out ConfigBean>,
    private val panelClass: Class<out EntryPanel>
) : ArtifactEntryTypeDescriptor {
    ARCHIVE("Archive", ArchiveEntry::class.java, ModulePathArchiveEntry::class.java),
    DIRECTORY("Directory", DirectoryEntry::class.java, ModulePathDirectoryEntry::class.java),
    VARIABLE("Compiler variable", VariableEntry::class.java, RelativePrefixPathPanel::class.java);

    override fun getKey(): String = name

    override fun getConfigClass(): Class<out ConfigBean> = configClass

    override fun getEntryPanelClass(): Class<out EntryPanel> = panelClass

    override fun toString(): String = text
}

/**
 * These classes have only a no-argument constructor, which the dialog falls back to when it
 * creates the panel by reflection.
 */
class ModulePathArchiveEntry : ArchivePathEntry("module path")

class ModulePathDirectoryEntry : DirectoryPathEntry("module path")

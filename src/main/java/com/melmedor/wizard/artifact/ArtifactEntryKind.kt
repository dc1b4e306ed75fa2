/*
 * Lists the kinds of class path entries an entry dialog can offer. Each kind pairs the text of its
 * radio button with two classes: the entry class that the dialog matches existing entries against,
 * and the panel class that it creates by reflection to edit them. The dialog uses the key to name
 * the panel's card. No kind overrides isOptional, so none is optional.
 */
package com.melmedor.wizard.artifact

import com.melmedor.classpath.panels.CompilerVariablePathPanel
import com.melmedor.classpath.panels.DirectoryArchivesPanel
import com.melmedor.config.ConfigBean
import com.melmedor.config.classpath.entries.ArchiveEntry
import com.melmedor.config.classpath.entries.DirectoryEntry
import com.melmedor.config.classpath.entries.EnvVarEntry
import com.melmedor.config.classpath.entries.ScanDirectoryEntry
import com.melmedor.config.classpath.entries.VariableEntry
import com.melmedor.wizard.common.entry.EntryPanel

/**
 * The kinds of class path entries.
 */
enum class ArtifactEntryKind(
    private val text: String,
    private val configClass: Class<out ConfigBean>,
    private val panelClass: Class<out EntryPanel>
) : ArtifactEntryTypeDescriptor {
    ARCHIVE("Archive", ArchiveEntry::class.java, ClassPathArchiveEntry::class.java),
    DIRECTORY("Directory", DirectoryEntry::class.java, ClassPathDirectoryEntry::class.java),
    SCAN_DIRECTORY("Scan directory", ScanDirectoryEntry::class.java, DirectoryArchivesPanel::class.java),
    ENV_VAR("Environment variable", EnvVarEntry::class.java, ClassPathEnvVarEntry::class.java),
    VARIABLE("Compiler variable", VariableEntry::class.java, CompilerVariablePathPanel::class.java);

    /**
     * The key is the constant's name, so renaming a constant changes a key that must stay the same
     * across versions.
     */
    override fun getKey(): String = name

    override fun getConfigClass(): Class<out ConfigBean> = configClass

    override fun getEntryPanelClass(): Class<out EntryPanel> = panelClass

    override fun toString(): String = text
}

class ClassPathArchiveEntry : ArchivePathEntry("class path")

class ClassPathDirectoryEntry : DirectoryPathEntry("class path")

class ClassPathEnvVarEntry : EnvVarPathEntry("class path")

/*
 * Lists the four kinds of module entry that the entry dialog offers. Each kind ties a display name
 * to the config bean class it stands for and the entry panel class that edits it.
 */
package com.install4j.gui.views.jdk

import com.melmedor.config.ConfigBean
import com.melmedor.wizard.common.entry.EntryPanel
import com.melmedor.wizard.common.entry.EntryTypeDescriptor
import com.install4j.config.options.ModuleSettings

enum class ModuleSourceType(
    private val verboseName: String,
    private val configComponentClass: Class<out ConfigBean>,
    private val entryPanelClass: Class<out EntryPanel>,
) : EntryTypeDescriptor {
    SELECTED_MODULES(
        "Selected JDK Modules",
        ModuleSettings.ModuleEntry::class.java,
        ModuleNamesEditor::class.java
    ),
    DEFAULT_MODULES(
        "Default JDK modules",
        ModuleSettings.DefaultModuleSet::class.java,
        ModuleSetPanel::class.java
    ),
    JMOD(
        "JMOD",
        ModuleSettings.JmodEntry::class.java,
        JmodFilePanel::class.java
    ),
    JMOD_DIRECTORY(
        "JMOD directory",
        ModuleSettings.JmodDirectoryEntry::class.java,
        JmodDirectoryPanel::class.java
    );

    /**
     * Returns the display name, not the constant name that getKey returns.
     */
    override fun toString(): String {
        return verboseName
    }

    override fun getKey(): String {
        // The key is the constant's name, so renaming a constant changes its key.
        return name
    }

    override fun getConfigClass(): Class<out ConfigBean> {
        return configComponentClass
    }

    override fun getEntryPanelClass(): Class<out EntryPanel> {
        return entryPanelClass
    }
}

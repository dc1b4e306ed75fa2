package com.install4j.gui.views.jdk

import com.melmedor.config.JdkRelease
import com.melmedor.gui.common.entries.EntryPanel
import com.melmedor.gui.common.entries.EnumEntryType
import com.install4j.config.jdk.ModulesConfig

/**
 * Each constant links a display name, the config class it creates and the panel that edits it.
 */
enum class ModuleSourceType(
    private val verboseName: String,
    private val configComponentClass: Class<out JdkRelease>,
    private val entryPanelClass: Class<out EntryPanel>,
) : EnumEntryType {
    SELECTED_MODULES(
        "Selected JDK Modules",
        ModulesConfig.SelectedModulesConfig::class.java,
        SelectedModulesPanel::class.java
    ),
    DEFAULT_MODULES(
        "Default JDK modules",
        ModulesConfig.ModuleSetConfig::class.java,
        ModuleSetPanel::class.java
    ),
    JMOD(
        "JMOD",
        ModulesConfig.JmodFileConfig::class.java,
        JmodFilePanel::class.java
    ),
    JMOD_DIRECTORY(
        "JMOD directory",
        ModulesConfig.JmodDirectoryConfig::class.java,
        JmodDirectoryPanel::class.java
    );

    /**
     * The verbose name is used as the display text.
     */
    override fun toString(): String {
        return verboseName
    }

    /**
     * The key is the constant name, so renaming a constant changes its key.
     */
    override fun getKey(): String {
        return name
    }

    override fun getConfigClass(): Class<out JdkRelease> {
        return configComponentClass
    }

    override fun getEntryPanelClass(): Class<out EntryPanel> {
        return entryPanelClass
    }
}

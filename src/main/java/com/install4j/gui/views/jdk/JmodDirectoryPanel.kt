/*
 * Supplies the generic directory-entry editor with its JMOD-specific parts: the config entry type
 * it creates, the file chooser's title and the wording used when the entered path is checked.
 */
package com.install4j.gui.views.jdk

import com.melmedor.config.ConfigRoot
import com.melmedor.wizard.common.entry.DirectoryEntryEditor
import com.install4j.config.options.ModuleSettings.JmodDirectoryEntry

/**
 * Adds every JMOD file in a chosen directory; checkInput accepts the path only if checkPath
 * passes.
 */
class JmodDirectoryPanel : DirectoryEntryEditor("Directory:", "Add all JMOD files in a directory. JMOD files contain classes, resource files and native libraries and are\n        typically platform-specific. For example, JavaFX is distributed as a set of platform-specific JMOD files.") {
    override fun createConfigComponent(root: ConfigRoot): JmodDirectoryEntry {
        // Each call builds a fresh JmodDirectoryEntry bound to the given root rather than reusing
        // one.
        return JmodDirectoryEntry(root)
    }

    override fun getChooserTitle(): String {
        return "Choose JMOD directory"
    }

    override fun checkInput(): Boolean {
        return checkPath(getPathInput(), "a directory with JMOD files")
    }
}

package com.install4j.gui.views.jdk

import com.melmedor.config.ConfigRoot
import com.melmedor.gui.entries.panels.DirectoryEntryPanel
import com.install4j.config.jdk.modules.JmodDirectoryConfig

/**
 * Adds every JMOD file in a chosen directory; validateEntry accepts the path only if checkPath
 * passes.
 */
class JmodDirectoryPanel : DirectoryEntryPanel("Directory:", "Add all JMOD files in a directory. JMOD files contain classes, resource files and native libraries and are\n        typically platform-specific. For example, JavaFX is distributed as a set of platform-specific JMOD files.") {
    override fun createConfigComponent(root: ConfigRoot): JmodDirectoryConfig {
        return JmodDirectoryConfig(root)
    }

    override fun getChooserTitle(): String {
        return "Choose JMOD file"
    }

    override fun validateEntry(): Boolean {
        return checkPath(getPathText(), "a JMOD file")
    }
}

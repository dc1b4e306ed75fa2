/*
 * File entry editor for choosing a single JMOD file. It creates JmodEntry config components,
 * limits the file chooser to the "jmod" suffix and checks the entered path through checkPath.
 */
package com.install4j.gui.views.jdk

import com.melmedor.config.ConfigRoot
import com.melmedor.wizard.common.entry.FileEntryEditor
import com.install4j.config.options.ModuleSettings.JmodEntry

class JmodFilePanel : FileEntryEditor("File:", "Add a single JMOD file. JMOD files contain classes, resource files and native libraries and are\n        typically platform-specific. For example, JavaFX is distributed as a set of platform-specific JMOD files.") {

    companion object {
        /**
         * One array instance is shared by every panel and is returned directly by getFileSuffixes.
         */
        private val extensions = arrayOf("jmod")
    }

    override fun createConfigComponent(root: ConfigRoot): JmodEntry {
        return JmodEntry(root)
    }

    override fun getFileTypeDescription(): String {
        return "JMOD files"
    }

    override fun getFileSuffixes(): Array<String> {
        return extensions
    }

    override fun getChooserTitle(): String {
        return "Choose JMOD file"
    }

    override fun checkInput(): Boolean {
        // The noun "a JMOD file" is passed to checkPath together with the path input.
        return checkPath(getPathInput(), "a JMOD file")
    }
}

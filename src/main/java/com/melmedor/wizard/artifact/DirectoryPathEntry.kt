/*
 * An abstract editor for a single directory entry in a path list, and the directory counterpart of
 * the archive editor. It creates a DirectoryEntry bean for new entries and validates the typed
 * path with checkPath. It uses the directory chooser of its hosting ArtifactPathEntryDialog.
 */
package com.melmedor.wizard.artifact

import com.melmedor.MelmeDorApplication
import com.melmedor.config.ConfigRoot
import com.melmedor.config.ConfigBean
import com.melmedor.config.classpath.entries.DirectoryEntry
import com.melmedor.wizard.common.entry.DirectoryEntryEditor
import com.melmedor.wizard.common.entry.EntryTexts
import com.install4j.runtime.filechooser.DirectoryChooser

abstract class DirectoryPathEntry(pathName: String) : DirectoryEntryEditor(
    "Directory:",
    "Add the specified directory to the $pathName." +
        (if (MelmeDorApplication.getInstance().isCompilerVariablesEnabled()) "" else EntryTexts.PATH_NOTE)
) {

    override fun createConfigComponent(root: ConfigRoot): ConfigBean {
        return DirectoryEntry(root)
    }

    override fun checkInput(): Boolean {
        return checkPath(getPathInput(), "a directory")
    }

    override fun getChooserTitle(): String {
        return "Choose directory"
    }

    override fun getDirectoryChooser(): DirectoryChooser? {
        // The cast requires the hosting dialog to be an ArtifactPathEntryDialog. Any other dialog
        // throws ClassCastException.
        val dialog = getDialog() as ArtifactPathEntryDialog
        return dialog.directoryChooser
    }

    override fun isFileBased(): Boolean {
        return true
    }
}

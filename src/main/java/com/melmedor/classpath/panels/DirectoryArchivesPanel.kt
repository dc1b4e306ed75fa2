/*
 * Fills in the DirectoryEntryEditor base for an entry that scans one directory for archives,
 * giving the chooser title, the directory chooser, a new ScanDirectoryEntry and the path check.
 */
package com.melmedor.classpath.panels

import com.melmedor.MelmeDorApplication
import com.melmedor.config.ConfigBean
import com.melmedor.config.ConfigRoot
import com.melmedor.config.classpath.entries.ScanDirectoryEntry
import com.melmedor.wizard.common.entry.EntryTexts
import com.melmedor.wizard.common.entry.DirectoryEntryEditor
import com.melmedor.wizard.artifact.ArtifactPathEntryDialog
import com.install4j.runtime.filechooser.DirectoryChooser

/**
 * The application setting is read each time a panel is constructed; EntryTexts.PATH_NOTE is
 * appended only when compiler variables are disabled.
 */
class DirectoryArchivesPanel : DirectoryEntryEditor(
        "Directory:",
        "Scan the specified directory for JAR and ZIP files (non-recursively) and add them to the class path." + (if (MelmeDorApplication.getInstance().isCompilerVariablesEnabled()) "" else EntryTexts.PATH_NOTE)
) {
    override fun getChooserTitle(): String = "Choose directory with archives"
    /**
     * This throws ClassCastException unless the entry dialog is an ArtifactPathEntryDialog.
     */
    override fun getDirectoryChooser(): DirectoryChooser? = (getDialog() as ArtifactPathEntryDialog).directoryChooser
    /**
     * Each call creates a new ScanDirectoryEntry for the given root.
     */
    override fun createConfigComponent(root: ConfigRoot): ConfigBean = ScanDirectoryEntry(root)

    /**
     * Validation rests only on checkPath applied to the current path input.
     */
    override fun checkInput(): Boolean = checkPath(getPathInput(), "a directory that contains archives")
    override fun isFileBased(): Boolean = true
}

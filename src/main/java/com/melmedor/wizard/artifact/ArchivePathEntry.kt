/*
 * An abstract editor for a single JAR or ZIP entry in a path list. It builds its help text from
 * the path name, creates an ArchiveEntry config bean for new entries, and checks the typed path
 * with checkPath. It borrows the file chooser of the ArtifactPathEntryDialog that hosts it.
 */
package com.melmedor.wizard.artifact

import com.melmedor.MelmeDorApplication
import com.melmedor.config.ConfigRoot
import com.melmedor.config.ConfigBean
import com.melmedor.config.classpath.entries.ArchiveEntry
import com.melmedor.wizard.common.entry.EntryTexts
import com.melmedor.wizard.common.entry.FileEntryEditor
import com.install4j.runtime.filechooser.FileChooser

/**
 * The help text is built once, when the instance is constructed. The compiler-variable check
 * inside it is not re-evaluated later, so the path note appears or stays hidden for the life of
 * this editor.
 */
abstract class ArchivePathEntry(pathName: String) : FileEntryEditor(
    "Archive:",
    "Add the specified JAR or ZIP archive to the $pathName." +
        " The last path component can include a * as a placeholder for a frequently changing version number. This is not a wildcard for processing multiple matching paths." +
        (if (MelmeDorApplication.getInstance().isCompilerVariablesEnabled()) "" else EntryTexts.PATH_NOTE)
) {

    override fun getChooserTitle(): String {
        return "Choose JAR or ZIP archive"
    }

    override fun getFileSuffixes(): Array<String> {
        return ARCHIVE_SUFFIXES
    }

    override fun getFileTypeDescription(): String {
        return "Java archives"
    }

    override fun createConfigComponent(root: ConfigRoot): ConfigBean {
        return ArchiveEntry(root)
    }

    override fun checkInput(): Boolean {
        return checkPath(getPathInput(), "an archive")
    }

    override fun getFileChooser(): FileChooser? {
        // The cast requires this editor to be hosted only by an ArtifactPathEntryDialog. Any other
        // dialog makes it throw ClassCastException.
        val dialog = getDialog() as ArtifactPathEntryDialog
        return dialog.fileChooser
    }

    override fun isFileBased(): Boolean {
        return true
    }
}

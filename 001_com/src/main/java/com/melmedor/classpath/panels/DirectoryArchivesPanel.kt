package com.melmedor.classpath.panels

import com.melmedor.MelmeDorApplication
import com.melmedor.config.ConfigComponent
import com.melmedor.config.ConfigRoot
import com.melmedor.config.java.classpath.DirectoryEntry
import com.melmedor.wizard.common.classpath.FileChooserEntryPanel
import com.melmedor.wizard.common.classpath.PathEntryTexts
import com.install4j.runtime.filechooser.DirectoryChooser

class DirectoryArchivesPanel : FileChooserEntryPanel(
        "Directory:",
        "Scan the specified directory for JAR and ZIP files (non-recursively) and add them to the class path." + (if (MelmeDorApplication.getInstance().isEmbeddedMode()) "" else PathEntryTexts.HELP_SUFFIX)
) {
    override fun getChooserTitle(): String = "Choose directory with archives"
    /**
     * This throws ClassCastException unless the entry dialog is an ArtifactPathEntryDialog.
     */
    override fun provideDirectoryChooser(): DirectoryChooser? = (getEntryDialog() as ArtifactPathEntryDialog).getDirectoryChooser()
    override fun createConfigComponent(root: ConfigRoot): ConfigComponent = DirectoryEntry(root)

    override fun validateEntry(): Boolean = validateTextField(getTextField(), "a directory that contains archives")
    override fun isDirectoryMode(): Boolean = true
}

/*
 * A base dialog for adding or editing one artifact path entry. It gets its mode, choosers and
 * wizard from the owning ArtifactEntryScreen and that screen's JavaStep. Below the components
 * supplied by EntryDialog it adds an "Error Handling" panel with a fail-on-error checkbox. It
 * copies that checkbox to and from the entry's FailOnErrorEntry flag when an entry is read or
 * written. Compiler-variable kinds are offered only when the application has compiler variables
 * enabled.
 */
package com.melmedor.wizard.artifact

import com.welneria.internal.gui.HelpTextPanel
import com.welneria.internal.util.StringUtil
import com.melmedor.MelmeDorApplication
import com.melmedor.config.ClasspathEntryType
import com.melmedor.config.ConfigBean
import com.melmedor.config.classpath.FailOnErrorEntry
import com.melmedor.wizard.common.entry.EntryDialog
import com.melmedor.wizard.common.entry.EntryTypeDescriptor
import com.melmedor.wizard.steps.JavaStep
import com.install4j.runtime.filechooser.DirectoryChooser
import com.install4j.runtime.filechooser.FileChooser

import java.util.Locale

import javax.swing.JCheckBox
import javax.swing.JPanel

import net.miginfocom.swing.MigLayout

abstract class ArtifactPathEntryDialog private constructor(pathSelector: ArtifactEntryScreen, javaScreen: JavaStep) :
    EntryDialog(javaScreen.wizard, javaScreen.wizard, javaScreen.wizard) {
    private val selector: ArtifactEntryScreen = pathSelector
    /**
     * Both choosers are fetched from the JavaStep on every access rather than stored, so editors
     * always receive the step's current instance.
     */
    val fileChooser: FileChooser?
        get() = screen.getFileChooser(true)
    val directoryChooser: DirectoryChooser?
        get() = screen.getDirectoryChooser(true)
    private val failOnErrorCheckBox: JCheckBox
    private fun getArtifactMode(): ClasspathEntryType = selector.artifactMode
    private val screen: JavaStep
        get() = selector.javaScreen

    constructor(artifactPathSelector: ArtifactEntryScreen) : this(
        artifactPathSelector,
        artifactPathSelector.javaScreen
    )

    /**
     * If the current selection is an optional kind and failOnError is false, the dialog switches
     * to ARCHIVE first. Optional kinds are then enabled only when failOnError is true.
     * This keeps a disabled kind from staying selected.
     */
    fun addEntryTypes(failOnError: Boolean) {
        // The cast relies on getEntryTypes returning only ArtifactEntryTypeDescriptor values.
        val desc = getSelectedEntryType() as ArtifactEntryTypeDescriptor
        if (desc.isOptional() && !failOnError) {
            selectEntryType(ArtifactEntryKind.ARCHIVE)
        }
        for (artifactEntryKind in ArtifactEntryKind.values()) {
            if (artifactEntryKind.isOptional()) {
                setEntryTypeEnabled(artifactEntryKind, failOnError)
            }
        }
    }

    override fun getDialogWidth(): Int {
        return -500
    }

    override fun getDialogTitle(): String {
        // If the mode's string form is "classpath", the title reads "Define Classpath Entry".
        return "Define " + StringUtil.capitalize(getArtifactMode().toString()) + " Entry"
    }

    protected abstract override fun getEntryTypes(): List<ArtifactEntryTypeDescriptor>
    override fun addComponents(panel: JPanel) {
        super.addComponents(panel)
        panel.add(createErrorHandlingPanel())
    }

    private fun createErrorHandlingPanel(): JPanel {
        val panel = createTitledPanel("Error Handling", MigLayout("insets 0", "[]"))
        HelpTextPanel.addWithHelp(
            failOnErrorCheckBox,
            panel,
            "If selected, an error with this entry will lead to a startup failure when the launcher is executed and an error message will be displayed to the user"
        )
        return panel
    }

    override fun readEntry(configComponent: ConfigBean) {
        super.readEntry(configComponent)
        // Every entry edited here must implement FailOnErrorEntry. Otherwise reading or writing it
        // throws ClassCastException.
        val failOnError = configComponent as FailOnErrorEntry
        failOnErrorCheckBox.isSelected = failOnError.isFailOnError
    }

    override fun writeEntry(configComponent: ConfigBean) {
        super.writeEntry(configComponent)
        val failOnError = configComponent as FailOnErrorEntry
        failOnError.isFailOnError = failOnErrorCheckBox.isSelected
    }

    override fun createEntry(): ConfigBean? {
        // The checkbox is cleared before the new entry is built, so a new entry does not inherit
        // the flag from the entry edited before it.
        failOnErrorCheckBox.isSelected = false
        return super.createEntry()
    }

    override fun isEntryTypeAvailable(entryTypeDescriptor: EntryTypeDescriptor): Boolean {
        // The check compares identity against both variable descriptors. All other kinds fall back
        // to the base rule.
        return if (entryTypeDescriptor === ArtifactEntryKind.VARIABLE || entryTypeDescriptor === ScreenEntryKind.VARIABLE) MelmeDorApplication.getInstance()
            .isCompilerVariablesEnabled() else super.isEntryTypeAvailable(entryTypeDescriptor)
    }

    /**
     * Kotlin runs initializers in declaration order, so selector is already set here and
     * getArtifactMode works. setupDialog is called last so the components it builds can find the
     * checkbox.
     */
    init {
        // The mode is lowercased with the default locale. For example, "classpath" yields "Fail if
        // an error occurs with this classpath entry".
        failOnErrorCheckBox = JCheckBox(
            "Fail if an error occurs with this " + getArtifactMode().toString().lowercase(Locale.getDefault()) + " entry"
        )
        setupDialog()
    }
}

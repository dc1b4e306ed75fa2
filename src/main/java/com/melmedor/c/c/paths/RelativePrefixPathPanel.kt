/*
 * Builds the panel inside an entry dialog and maps a VariableEntry onto its controls.
 * setupComponents creates the path list panel, adds the checkbox, the prefix field and the help
 * text to it, and lays it out above an info label. reset clears the controls. loadFrom copies the
 * entry's name, separator, flag and prefix into the controls, and saveTo writes them back with the
 * prefix trimmed. checkInput delegates validation to the path list panel.
 */
package com.melmedor.c.c.paths

import com.welneria.internal.gui.ComponentLayout
import com.welneria.internal.gui.TextLabel
import com.welneria.internal.gui.text.ExtendedTextField
import com.melmedor.config.ConfigRoot
import com.melmedor.config.ConfigBean
import com.melmedor.config.classpath.entries.VariableEntry
import com.melmedor.wizard.common.entry.CompilerVariablePathListPanel
import com.melmedor.wizard.common.entry.EntryDialog
import com.melmedor.wizard.common.entry.EntryPanel
import net.miginfocom.swing.MigLayout
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JTextField

/**
 * Edits a VariableEntry: the compiler variable name and separator through the path list
 * panel, plus an optional relative prefix enabled by the checkbox.
 */
class RelativePrefixPathPanel : EntryPanel() {
    private val chkUseRelativePrefix = JCheckBox("Relative path prefix:")
    /**
     * The field returned by bindEnabled, which is tied to the checkbox, is the one that is laid
     * out, loaded and saved below.
     */
    private val txtRelativePrefix: ExtendedTextField = ComponentLayout.bindEnabled(ExtendedTextField(), chkUseRelativePrefix)
    /**
     * Assigned only in setupComponents, so reset, load, save and checkInput must not run before it or
     * they throw UninitializedPropertyAccessException.
     */
    private lateinit var compilerVariablePathListPanel: CompilerVariablePathListPanel

    override fun setupComponents(entryDialog: EntryDialog) {
        // The checker sends the list panel's text-field checks to this panel's checkNotEmpty.
        compilerVariablePathListPanel = CompilerVariablePathListPanel(entryDialog.getFieldDecorator(), object : CompilerVariablePathListPanel.TextFieldChecker {
            override fun checkTextField(field: JTextField?, text: String?): Boolean {
                return this@RelativePrefixPathPanel.checkNotEmpty(field, text)
            }
        })
        // The checkbox, the decorated prefix field and the help label go into the list panel
        // itself, not directly into this panel.
        compilerVariablePathListPanel.add(chkUseRelativePrefix)

        // The decorated wrapper, not the bare field, is added with growx and linked to the help
        // label.
        val prefixComponent: JComponent = entryDialog.getFieldDecorator().decorate(txtRelativePrefix, true)
        compilerVariablePathListPanel.add(prefixComponent, "growx")
        compilerVariablePathListPanel.add(
            TextLabel(
                "If enabled, just use the file names without path information and prepend the relative path.<br>" +
                        "The relative path may be empty to transform absolute paths to paths directly in the installation directory.",
                prefixComponent, chkUseRelativePrefix
            )
        )
        // Uses one growing column that wraps after each component. The list panel sits on the
        // first row, and the info text sits on a growing second row after an unrelated gap.
        this.layout = MigLayout("insets 0, wrap", "[grow]", "[]unrel[grow]")
        this.add(compilerVariablePathListPanel, "growx")
        val infoText: TextLabel = TextLabel(
            "Reads a compiler variable that contains a list of relative JAR files paths, separated " +
                    "with the specified separator. The files are resolved in the distribution tree, absolute " +
                    "file names will not work."
        )
        this.add(infoText, "grow, w 100")
    }

    override fun reset() {
        compilerVariablePathListPanel.clear()
        chkUseRelativePrefix.setSelected(false)
        txtRelativePrefix.setText("")
    }

    override fun createConfigComponent(root: ConfigRoot): ConfigBean {
        return VariableEntry(root)
    }

    override fun checkInput(): Boolean {
        return compilerVariablePathListPanel.isInputValid()
    }

    override fun loadFrom(configComponent: ConfigBean) {
        // The cast is unchecked, so any ConfigBean that is not a VariableEntry throws
        // ClassCastException.
        val config = configComponent as VariableEntry
        compilerVariablePathListPanel.setCompilerVariable(config.getName(false))
        compilerVariablePathListPanel.setSeparator(config.getSeparator(false))
        chkUseRelativePrefix.setSelected(config.isUseRelativePrefix())
        txtRelativePrefix.setText(config.getRelativePrefix(false))
    }

    override fun saveTo(configComponent: ConfigBean) {
        val config = configComponent as VariableEntry
        config.setName(compilerVariablePathListPanel.getCompilerVariable())
        config.setSeparator(compilerVariablePathListPanel.getSeparator())
        config.setUseRelativePrefix(chkUseRelativePrefix.isSelected)
        // Trimming with it <= ' ' strips leading and trailing spaces and control characters. For
        // example, "  lib/ " is saved as "lib/", and an all-blank prefix is saved as an empty
        // string.
        config.setRelativePrefix(txtRelativePrefix.getText().trim { it <= ' ' })
    }

}

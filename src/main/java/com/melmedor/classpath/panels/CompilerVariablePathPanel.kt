/*
 * Entry editor for a classpath entry that reads a compiler variable holding a separated list of
 * JAR paths, with an optional relative path prefix. setupComponents must run first: it builds the
 * list panel, places the prefix checkbox and field inside it, and lays out this panel. loadFrom
 * and saveTo copy the variable name, separator, prefix flag and prefix text between the widgets
 * and a VariableEntry, and reset clears them.
 */
package com.melmedor.classpath.panels

import com.welneria.internal.gui.ComponentLayout
import com.welneria.internal.gui.TextLabel
import com.welneria.internal.gui.text.ExtendedTextField
import com.melmedor.config.ConfigBean
import com.melmedor.config.ConfigRoot
import com.melmedor.config.classpath.entries.VariableEntry
import com.melmedor.wizard.common.entry.CompilerVariablePathListPanel
import com.melmedor.wizard.common.entry.EntryDialog
import com.melmedor.wizard.common.entry.EntryPanel
import javax.swing.JCheckBox
import net.miginfocom.swing.MigLayout

class CompilerVariablePathPanel : EntryPanel() {
    /**
     * Assigned in setupComponents(). Calling reset, loadFrom, saveTo or checkInput before it
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var compilerVariablePathListPanel: CompilerVariablePathListPanel
    private val chkUseRelativePrefix = JCheckBox("Relative path prefix:")
    /**
     * The field is passed through ComponentLayout.bindEnabled with the checkbox; saveTo still
     * stores its text whatever the checkbox state.
     */
    private val txtRelativePrefix: ExtendedTextField = ComponentLayout.bindEnabled(ExtendedTextField(), chkUseRelativePrefix)

    override fun setupComponents(entryDialog: EntryDialog) {
        // The checker runs checkNotEmpty on the list panel's text fields, which is what checkInput
        // relies on.
        compilerVariablePathListPanel = CompilerVariablePathListPanel(entryDialog.getFieldDecorator(), CompilerVariablePathListPanel.TextFieldChecker { field, s ->
            checkNotEmpty(field, s)
        }).apply {
            // The checkbox, decorated prefix field and their help label are added to the list
            // panel, not to this panel, so they share its grid.
            add(chkUseRelativePrefix)
            val relativePrefixComponent = entryDialog.getFieldDecorator().decorate(txtRelativePrefix, true)
            add(relativePrefixComponent, "growx")
            add(TextLabel("If enabled, just use the file names without path information and prepend the relative path.<br>" +
                    "The relative path may be empty to transform absolute paths to paths directly in the installation directory.",
                    relativePrefixComponent, chkUseRelativePrefix))
        }
        // A single growing column with wrap puts each add on its own row; the second row, holding
        // the help text, takes extra height after an unrelated gap.
        layout = MigLayout("insets 0, wrap", "[grow]", "[]unrel[grow]")
        add(compilerVariablePathListPanel, "growx")
        add(TextLabel("Reads a compiler variable that contains a list of relative JAR files paths, separated with the specified separator."
                + " The files are resolved in the distribution tree, absolute file names will not work."), "grow, w 100")
    }

    override fun reset() {
        compilerVariablePathListPanel.clear()
        chkUseRelativePrefix.isSelected = false
        txtRelativePrefix.text = ""
    }

    override fun createConfigComponent(root: ConfigRoot): ConfigBean = VariableEntry(root)

    /**
     * Only the list panel is validated, so an empty relative prefix is accepted, as the help text
     * permits.
     */
    override fun checkInput(): Boolean = compilerVariablePathListPanel.isInputValid()

    override fun loadFrom(configComponent: ConfigBean) {
        val entry = configComponent as VariableEntry
        compilerVariablePathListPanel.setCompilerVariable(entry.getName(false))
        compilerVariablePathListPanel.setSeparator(entry.getSeparator(false))
        chkUseRelativePrefix.isSelected = entry.isUseRelativePrefix()
        txtRelativePrefix.text = entry.getRelativePrefix(false)
    }

    override fun saveTo(configComponent: ConfigBean) {
        val entry = configComponent as VariableEntry
        entry.setName(compilerVariablePathListPanel.getCompilerVariable())
        entry.setSeparator(compilerVariablePathListPanel.getSeparator())
        entry.setUseRelativePrefix(chkUseRelativePrefix.isSelected)
        // Characters up to and including space are trimmed from both ends, so " lib/ " is saved as
        // "lib/" and blank input as an empty prefix.
        entry.setRelativePrefix(txtRelativePrefix.text.trim { it <= ' ' })
    }

}

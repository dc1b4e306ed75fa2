package com.melmedor.c.c.paths

import com.welneria.internal.gui.GuiUtil
import com.welneria.internal.gui.HelpText
import com.welneria.internal.gui.TextLabel
import com.welneria.internal.gui.textfield.ToggleTextField
import com.melmedor.config.BaseConfig
import com.melmedor.config.ConfigItem
import com.melmedor.config.classpath.entries.RelativePrefixConfigItem
import com.melmedor.gui.components.entry.ConfigPanel
import com.melmedor.gui.components.entry.EntryDialog
import com.melmedor.gui.components.entry.PathListPanel
import net.miginfocom.swing.MigLayout
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JTextField

/**
 * Edits a RelativePrefixConfigItem: the compiler variable name and separator through the path list
 * panel, plus an optional relative prefix enabled by the checkbox.
 */
class RelativePrefixPathPanel : ConfigPanel() {
    private val chkUseRelativePrefix = JCheckBox("Relative path prefix:")
    /**
     * The prefix field is tied to the checkbox, so it follows the checkbox state.
     */
    private val txtRelativePrefix: ToggleTextField = GuiUtil.associateWithToggleButton(ToggleTextField(), chkUseRelativePrefix)
    /**
     * Assigned only in buildUi, so reset, load, save and isInputValid must not run before it or
     * they throw UninitializedPropertyAccessException.
     */
    private lateinit var compilerVariablePathListPanel: PathListPanel

    override fun buildUi(entryDialog: EntryDialog) {
        // Entries in the list are checked by this panel's own validateTextField rules.
        compilerVariablePathListPanel = PathListPanel(entryDialog.getFieldDecorator(), object : PathListPanel.TextFieldChecker {
            override fun checkTextField(field: JTextField?, text: String?): Boolean {
                return this@RelativePrefixPathPanel.validateTextField(field, text)
            }
        })
        compilerVariablePathListPanel.add(chkUseRelativePrefix)

        val prefixComponent: JComponent = entryDialog.getFieldDecorator().decorate(txtRelativePrefix, true)
        compilerVariablePathListPanel.add(prefixComponent, "growx")
        compilerVariablePathListPanel.add(
            HelpText(
                "If enabled, just use the file names without path information and prepend the relative path.<br>" +
                        "The relative path may be empty to transform absolute paths to paths directly in the installation directory.",
                prefixComponent, chkUseRelativePrefix
            )
        )
        // One growing column; the path panel and the info text sit on separate rows with an
        // unrelated gap, and only the text row grows.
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
        compilerVariablePathListPanel.clearEntries()
        // Back to defaults: prefix off and empty.
        chkUseRelativePrefix.setSelected(false)
        txtRelativePrefix.setText("")
    }

    override fun createConfigComponent(root: BaseConfig): ConfigItem {
        return RelativePrefixConfigItem(root)
    }

    override fun isInputValid(): Boolean {
        return compilerVariablePathListPanel.validateEntries()
    }

    override fun loadFromConfig(configComponent: ConfigItem) {
        val config = configComponent as RelativePrefixConfigItem
        compilerVariablePathListPanel.setVariableName(config.getVariableName(false))
        compilerVariablePathListPanel.setSeparator(config.getSeparator(false))
        chkUseRelativePrefix.setSelected(config.isUseRelativePrefix())
        txtRelativePrefix.setText(config.getRelativePrefix(false))
    }

    override fun saveToConfig(configComponent: ConfigItem) {
        val config = configComponent as RelativePrefixConfigItem
        config.setVariableName(compilerVariablePathListPanel.getVariableName())
        config.setSeparator(compilerVariablePathListPanel.getSeparator())
        config.setUseRelativePrefix(chkUseRelativePrefix.isSelected)
        // Strips whitespace and control characters (anything <= ' '), so "  lib/ " is saved as
        // "lib/". An empty prefix is kept, which the help text uses to place files directly in the
        // installation directory.
        config.setRelativePrefix(txtRelativePrefix.getText().trim { it <= ' ' })
    }

}

/*
 * Entry panel that edits which ModuleSet constant a DefaultModuleSet holds, using a radio button
 * group. loadFrom copies the stored set into the group, saveTo writes the selection back, and
 * reset selects the default constant.
 */
package com.install4j.gui.views.jdk

import com.welneria.internal.gui.TextLabel
import com.welneria.internal.gui.EnumRadioButtonGroup
import com.melmedor.config.ConfigRoot
import com.melmedor.config.ConfigBean
import com.melmedor.wizard.common.entry.EntryDialog
import com.melmedor.wizard.common.entry.EntryPanel
import com.install4j.config.options.ModuleSet
import com.install4j.config.options.ModuleSettings.DefaultModuleSet
import javax.swing.JLabel
import net.miginfocom.swing.MigLayout

/**
 * Entry panel for choosing one predefined module set for a DefaultModuleSet.
 */
class ModuleSetPanel : EntryPanel() {

    /**
     * The group has one radio button for each ModuleSet constant, in enum order.
     */
    private val moduleSetBox = EnumRadioButtonGroup(*ModuleSet.values())

    override fun createConfigComponent(root: ConfigRoot): DefaultModuleSet {
        return DefaultModuleSet(root)
    }

    override fun loadFrom(configComponent: ConfigBean) {
        // This panel handles only DefaultModuleSet; any other ConfigBean fails the cast with
        // ClassCastException.
        configComponent as DefaultModuleSet
        moduleSetBox.setSelected(configComponent.moduleSet)
    }

    override fun saveTo(configComponent: ConfigBean) {
        // This cast follows the same rule as loadFrom, so any other ConfigBean type fails here
        // too.
        configComponent as DefaultModuleSet
        configComponent.moduleSet = moduleSetBox.getSelected()
    }

    override fun setupComponents(entryDialog: EntryDialog) {
        // Two columns, of which only the second grows; "wrap" starts a new row after both columns
        // are filled.
        layout = MigLayout("insets 0, wrap", "[][grow]")
        add(JLabel("Module set:"))
        moduleSetBox.addTo(this, "", "skip|", "skip|")
        // "newline para" starts a new row with a paragraph gap, and spanx lets the text use the
        // full width.
        add(TextLabel("Adds a useful set of modules that corresponds to common requirements."), "newline para, growx, spanx")
    }

    override fun reset() {
        // Uses the same default constant as DefaultModuleSet itself.
        moduleSetBox.setSelected(DefaultModuleSet.DEFAULT_MODULE_SET)
    }

    override fun checkInput(): Boolean {
        // Any selection in the group is accepted as valid input.
        return true
    }
}

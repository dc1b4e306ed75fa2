package com.install4j.gui.views.jdk

import com.welneria.internal.gui.TextLabel
import com.welneria.internal.gui.EnumRadioButtonGroup
import com.melmedor.config.ConfigRoot
import com.melmedor.config.ConfigBean as JdkRelease
import com.melmedor.wizard.common.entry.EntryDialog
import com.melmedor.wizard.common.entry.EntryPanel
import com.install4j.config.options.ModuleSet
import com.install4j.config.options.ModuleSettings.DefaultModuleSet as ModuleSetConfig
import javax.swing.JLabel
import net.miginfocom.swing.MigLayout

/**
 * Entry panel for choosing one predefined module set for a ModuleSetConfig.
 */
class ModuleSetPanel : EntryPanel() {

    private val moduleSetBox = EnumRadioButtonGroup(*ModuleSet.values())

    override fun createConfigComponent(root: ConfigRoot): ModuleSetConfig {
        return ModuleSetConfig(root)
    }

    override fun loadFrom(configComponent: JdkRelease) {
        // This panel handles only ModuleSetConfig; any other JdkRelease fails the cast with
        // ClassCastException.
        configComponent as ModuleSetConfig
        moduleSetBox.setSelected(configComponent.moduleSet)
    }

    override fun saveTo(configComponent: JdkRelease) {
        configComponent as ModuleSetConfig
        configComponent.moduleSet = moduleSetBox.getSelected()
    }

    override fun setupComponents(entryDialog: EntryDialog) {
        layout = MigLayout("insets 0, wrap", "[][grow]")
        add(JLabel("Module set:"))
        moduleSetBox.addTo(this, "", "skip|", "skip|")
        add(TextLabel("Adds a useful set of modules that corresponds to common requirements."), "newline para, growx, spanx")
    }

    override fun reset() {
        // Uses the same default constant as ModuleSetConfig itself.
        moduleSetBox.setSelected(ModuleSetConfig.DEFAULT_MODULE_SET)
    }

    /**
     * Always accepts, since the selector offers only ModuleSet values.
     */
    override fun checkInput(): Boolean {
        return true
    }
}

package com.install4j.gui.views.jdk

import com.welneria.internal.gui.DescriptionLabel
import com.welneria.internal.gui.EnumSelector
import com.melmedor.config.ConfigRoot
import com.melmedor.config.JdkRelease
import com.melmedor.gui.entries.panels.EntryDialog
import com.melmedor.gui.entries.panels.EntryPanel
import com.install4j.config.jdk.ModuleSet
import com.install4j.config.jdk.modules.ModuleSetConfig
import javax.swing.JLabel
import net.miginfocom.swing.MigLayout

/**
 * Entry panel for choosing one predefined module set for a ModuleSetConfig.
 */
class ModuleSetPanel : EntryPanel() {

    private val moduleSetBox = EnumSelector(*ModuleSet.values())

    override fun createConfigComponent(root: ConfigRoot): ModuleSetConfig {
        return ModuleSetConfig(root)
    }

    override fun readConfig(configComponent: JdkRelease) {
        // This panel handles only ModuleSetConfig; any other JdkRelease fails the cast with
        // ClassCastException.
        configComponent as ModuleSetConfig
        moduleSetBox.setSelectedValue(configComponent.moduleSet)
    }

    override fun writeConfig(configComponent: JdkRelease) {
        configComponent as ModuleSetConfig
        configComponent.moduleSet = moduleSetBox.getSelectedValue()
    }

    override fun setupComponents(entryDialog: EntryDialog) {
        layout = MigLayout("insets 0, wrap", "[][grow]")
        add(JLabel("Module set:"))
        moduleSetBox.addTo(this, "", "skip|", "skip|")
        add(DescriptionLabel("Adds a useful set of modules that corresponds to common requirements."), "newline para, growx, spanx")
    }

    override fun resetToDefaults() {
        // Uses the same default constant as ModuleSetConfig itself.
        moduleSetBox.setSelectedValue(ModuleSetConfig.DEFAULT_MODULE_SET)
    }

    /**
     * Always accepts, since the selector offers only ModuleSet values.
     */
    override fun validateEntry(): Boolean {
        return true
    }
}

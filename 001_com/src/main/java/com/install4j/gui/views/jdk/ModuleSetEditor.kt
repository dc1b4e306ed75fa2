package com.install4j.gui.views.jdk

import com.welneria.internal.gui.EnumChoice
import com.welneria.internal.gui.InfoLabel
import com.melmedor.config.ConfigComponent
import com.melmedor.config.ConfigRoot
import com.melmedor.gui.entries.editor.EntryDialog
import com.melmedor.gui.entries.editor.EntryPanel
import com.install4j.config.options.ModuleSet
import com.install4j.config.jre.modules.ModuleSetEntry
import javax.swing.JLabel
import net.miginfocom.swing.MigLayout

/**
 * Edits the module set of a ModuleSetEntry through a single enum choice.
 */
class ModuleSetEditor : EntryPanel() {
    private val moduleSetChoice = EnumChoice<ModuleSet>(ModuleSet.values())

    override fun readFromConfig(configComponent: ConfigComponent) {
        // Throws ClassCastException if the component is not a ModuleSetEntry.
        configComponent as ModuleSetEntry
        moduleSetChoice.setSelectedValue(configComponent.moduleSet)
    }

    override fun writeToConfig(configComponent: ConfigComponent) {
        configComponent as ModuleSetEntry
        configComponent.moduleSet = moduleSetChoice.selectedValue
    }

    override fun createComponent(root: ConfigRoot): ModuleSetEntry = ModuleSetEntry(root)

    override fun setupComponents(entryDialog: EntryDialog) {
        layout = MigLayout("insets 0, wrap", "[][grow]")
        add(JLabel("Module set:"))
        moduleSetChoice.addTo(this, "", "skip|", "skip|")
        add(InfoLabel("Adds a useful set of modules that corresponds to common requirements."), "newline para, growx, spanx")
    }

    /**
     * Reset selects ModuleSetEntry.DEFAULT_MODULE_SET rather than the first enum value.
     */
    override fun resetComponents() = moduleSetChoice.setSelectedValue(ModuleSetEntry.DEFAULT_MODULE_SET)
    /**
     * No validation is done; whatever is selected gets written.
     */
    override fun isInputValid() = true
}

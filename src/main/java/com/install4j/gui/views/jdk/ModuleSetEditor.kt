package com.install4j.gui.views.jdk

import com.welneria.internal.gui.EnumRadioButtonGroup
import com.welneria.internal.gui.TextLabel as InfoLabel
import com.melmedor.config.ConfigBean as ConfigComponent
import com.melmedor.config.ConfigRoot
import com.melmedor.wizard.common.entry.EntryDialog
import com.install4j.gui.views.jdk.ConfigEntryPanel as EntryPanel
import com.install4j.config.options.ModuleSet
import com.install4j.config.options.ModuleSettings.DefaultModuleSet as ModuleSetEntry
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

/**
 * An entry panel under the member names of the older entry editors.
 */
abstract class ConfigEntryPanel : com.melmedor.wizard.common.entry.EntryPanel() {
    abstract fun readFromConfig(configComponent: ConfigComponent)

    abstract fun writeToConfig(configComponent: ConfigComponent)

    abstract fun createComponent(root: ConfigRoot): ConfigComponent

    abstract fun resetComponents()

    abstract fun isInputValid(): Boolean

    final override fun loadFrom(configComponent: ConfigComponent) = readFromConfig(configComponent)

    final override fun saveTo(configComponent: ConfigComponent) = writeToConfig(configComponent)

    final override fun createConfigComponent(root: ConfigRoot): ConfigComponent = createComponent(root)

    final override fun reset() = resetComponents()

    final override fun checkInput(): Boolean = isInputValid()
}

private fun <E : Enum<E>> EnumChoice(values: Array<E>) = EnumRadioButtonGroup(*values)

private fun <E : Enum<E>> EnumRadioButtonGroup<E>.setSelectedValue(value: E) = setSelected(value)

private val <E : Enum<E>> EnumRadioButtonGroup<E>.selectedValue: E
    get() = selected

/*
 * Shows a choice over every ModuleSet value and copies the selection to and from a
 * DefaultModuleSet. ConfigEntryPanel maps each EntryPanel callback (loadFrom, saveTo,
 * createConfigComponent, reset, checkInput) onto one of its own abstract methods, which
 * ModuleSetEditor implements. The final overrides keep subclasses from bypassing that mapping. The
 * private helpers at the end give EnumRadioButtonGroup the EnumChoice names the editor uses.
 */
package com.install4j.gui.views.jdk

import com.welneria.internal.gui.EnumRadioButtonGroup
import com.welneria.internal.gui.TextLabel
import com.melmedor.config.ConfigBean
import com.melmedor.config.ConfigRoot
import com.melmedor.wizard.common.entry.EntryDialog
import com.install4j.config.options.ModuleSet
import com.install4j.config.options.ModuleSettings.DefaultModuleSet
import javax.swing.JLabel
import net.miginfocom.swing.MigLayout

/**
 * Edits the module set of a DefaultModuleSet through a single enum choice.
 */
class ModuleSetEditor : ConfigEntryPanel() {
    private val moduleSetChoice = EnumChoice<ModuleSet>(ModuleSet.values())

    override fun readFromConfig(configComponent: ConfigBean) {
        // Throws ClassCastException if the component is not a DefaultModuleSet.
        configComponent as DefaultModuleSet
        moduleSetChoice.setSelectedValue(configComponent.moduleSet)
    }

    override fun writeToConfig(configComponent: ConfigBean) {
        // This is the same cast as on read, so a component of another type fails with
        // ClassCastException before anything is written.
        configComponent as DefaultModuleSet
        configComponent.moduleSet = moduleSetChoice.selectedValue
    }

    /**
     * A new entry starts from a fresh DefaultModuleSet built with the given root.
     */
    override fun createComponent(root: ConfigRoot): DefaultModuleSet = DefaultModuleSet(root)

    override fun setupComponents(entryDialog: EntryDialog) {
        // The layout has two columns, the second growing; the help text below starts its own row
        // and spans the full width.
        layout = MigLayout("insets 0, wrap", "[][grow]")
        add(JLabel("Module set:"))
        moduleSetChoice.addTo(this, "", "skip|", "skip|")
        add(TextLabel("Adds a useful set of modules that corresponds to common requirements."), "newline para, growx, spanx")
    }

    /**
     * Reset selects DefaultModuleSet.DEFAULT_MODULE_SET rather than the first enum value.
     */
    override fun resetComponents() = moduleSetChoice.setSelectedValue(DefaultModuleSet.DEFAULT_MODULE_SET)
    /**
     * No validation is done; whatever is selected gets written.
     */
    override fun isInputValid() = true
}

/**
 * An entry panel under the member names of the older entry editors.
 */
abstract class ConfigEntryPanel : com.melmedor.wizard.common.entry.EntryPanel() {
    abstract fun readFromConfig(configComponent: ConfigBean)

    abstract fun writeToConfig(configComponent: ConfigBean)

    abstract fun createComponent(root: ConfigRoot): ConfigBean

    abstract fun resetComponents()

    abstract fun isInputValid(): Boolean

    final override fun loadFrom(configComponent: ConfigBean) = readFromConfig(configComponent)

    final override fun saveTo(configComponent: ConfigBean) = writeToConfig(configComponent)

    final override fun createConfigComponent(root: ConfigRoot): ConfigBean = createComponent(root)

    final override fun reset() = resetComponents()

    final override fun checkInput(): Boolean = isInputValid()
}

/**
 * Spreads the array into EnumRadioButtonGroup's vararg constructor.
 */
private fun <E : Enum<E>> EnumChoice(values: Array<E>) = EnumRadioButtonGroup(*values)

private fun <E : Enum<E>> EnumRadioButtonGroup<E>.setSelectedValue(value: E) = setSelected(value)

/**
 * Returns the group's selected property as the chosen enum constant.
 */
private val <E : Enum<E>> EnumRadioButtonGroup<E>.selectedValue: E
    get() = selected

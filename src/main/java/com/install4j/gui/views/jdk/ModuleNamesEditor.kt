/*
 * Entry panel for one ModuleEntry: a text field of comma-separated module names plus a browse
 * button that offers a JDK's modules in a multi-select dialog. The JDK comes from the config
 * provider. A local JDK is read from its directory; any other JDK is first resolved by JdkResolver
 * with a progress display. A null module list goes to showNonModularJdkNotice, while a confirmed
 * selection overwrites the text field. loadFrom, saveTo, reset and checkInput move the text
 * between the field and the ModuleEntry.
 */
package com.install4j.gui.views.jdk

import com.welneria.internal.gui.ButtonFactory
import com.welneria.internal.gui.TextLabel
import com.welneria.internal.gui.ListSelectionDialog
import com.welneria.internal.gui.ProgressRunner
import com.welneria.internal.gui.text.ExtendedTextField
import com.melmedor.config.ConfigBean
import com.melmedor.config.ConfigProvider
import com.melmedor.config.ConfigRoot
import com.melmedor.wizard.common.entry.EntryDialog
import com.melmedor.wizard.common.entry.EntryPanel
import com.install4j.DialogUtil
import com.install4j.config.options.ModuleSettings.ModuleEntry
import com.install4j.jdk.JdkInfo
import com.install4j.jdk.JdkResolver
import com.install4j.jdk.LocalJdkInfo
import com.install4j.jdk.WindowProgressDisplay
import com.install4j.jdk.jdkModules
import java.awt.Window
import java.io.File
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import net.miginfocom.swing.MigLayout

class ModuleNamesEditor(val configProvider: ConfigProvider) : EntryPanel() {

    private val textField = ExtendedTextField().apply {
        name = MODULE_TEXT_FIELD_NAME
    }
    private val chooserButton = ButtonFactory.createBrowseButton().apply {
        addActionListener { loadModulesFromJdk() }
    }
    /**
     * Built lazily on the first browse, when the panel already has a window ancestor. It is then
     * reused, and setModules refills its list each time.
     */
    private val moduleSelectionDialog by lazy { ModuleSelectionDialog(getParentWindow()) }

    override fun loadFrom(configComponent: ConfigBean) {
        configComponent as ModuleEntry
        textField.text = configComponent.getName(false)
    }

    override fun saveTo(configComponent: ConfigBean) {
        configComponent as ModuleEntry
        // Surrounding whitespace is dropped before storing; inner spaces between names are kept.
        configComponent.setName(textField.text.trim())
    }

    override fun createConfigComponent(root: ConfigRoot) = ModuleEntry(root)

    override fun setupComponents(entryDialog: EntryDialog) {
        layout = MigLayout("insets 0, wrap", "[][grow]")
        add(JLabel("Module names:"))
        add(ButtonFactory.createBrowsePanel(entryDialog.fieldDecorator.decorate(textField), chooserButton), "growx, wrap unrel")
        add(TextLabel("Add one or more module names from the selected JDK separated by commas. Use the chooser button to select modules."), "spanx, grow, w 100")
    }

    override fun reset() {
        textField.text = ""
    }

    /**
     * Valid only when checkNotEmpty accepts the field; "a module name" is the wording passed for
     * its message.
     */
    override fun checkInput(): Boolean = checkNotEmpty(textField, "a module name")

    private fun getParentWindow(): Window {
        return SwingUtilities.getWindowAncestor(this)
    }

    private fun loadModulesFromJdk() {
        // The cast throws ClassCastException if the provider is not a JdkSourceConfigProvider.
        val jdkSourceConfig = (configProvider as JdkSourceConfigProvider).jdkSourceConfig
        if (jdkSourceConfig is LocalJdkInfo) {
            // A JDK on disk lists the modules in its jmods directory.
            loadModulesFromFile(jdkSourceConfig.localDirectory)
        } else {
            loadModulesFromJdkConfig(jdkSourceConfig)
        }
    }

    private fun loadModulesFromFile(file: File) {
        applyModules(jdkModules(file))
    }

    private fun loadModulesFromJdkConfig(jdkSourceConfig: JdkInfo) {
        try {
            // If no JDK is resolved, the method returns without showing anything. The progress
            // display is attached to the selection dialog's parent window.
            val locate = JdkResolver.resolveDefaultJdk(jdkSourceConfig, WindowProgressDisplay(moduleSelectionDialog.parentWindow))
                ?: return
            val modules = JdkResolver.readModuleNames(locate)
            applyModules(modules)
        } catch (e: ProgressRunner.CanceledException) {
            // nothing to do on cancellation
        } catch (e: Exception) {
            // Cancelling the progress is ignored silently. Any other failure ends in an error
            // dialog that quotes the exception message.
            DialogUtil.showMessage(
                this,
                "Could not determine modules",
                "There was an error while determining the modules.\n\nThe error message was: " + e.message,
                JOptionPane.ERROR_MESSAGE
            )
        }
    }

    /**
     * A null list means the JDK reported no modules at all, as opposed to an empty list, which
     * still opens the dialog.
     */
    private fun applyModules(list: List<String>?) {
        if (list == null) {
            showNonModularJdkNotice()
        } else {
            moduleSelectionDialog.setModules(list)
            moduleSelectionDialog.isVisible = true
            if (!moduleSelectionDialog.isCanceled()) {
                // The new text replaces the field's previous content. For example, selecting
                // java.base and java.sql gives "java.base,java.sql" with no spaces.
                textField.text = moduleSelectionDialog.selectedElements.joinToString(",")
            }
        }
    }

    companion object {
        /**
         * Set as the text field's component name.
         */
        const val MODULE_TEXT_FIELD_NAME = "moduleTextField"
    }

    class ModuleSelectionDialog(parentWindow: Window) :
        ListSelectionDialog<String>(parentWindow, listOf(), "Select Modules", "Select one or more JDK modules:", 350, 450) {
        override fun getSelectionMode(): Int {
            // Any number of modules can be picked.
            return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
        }

        fun setModules(modules: List<String>) {
            // Clearing first keeps a second browse from stacking module names on top of the
            // previous ones.
            listModel.removeAllElements()

            modules.forEach { module->
                listModel.addElement(module)
            }
        }
    }
}

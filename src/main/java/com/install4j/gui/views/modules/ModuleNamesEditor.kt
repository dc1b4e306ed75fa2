/*
 * Provides an entry panel for editing a comma-separated list of JDK module names, with a chooser
 * button that reads the modules of the configured JDK. A local JDK is read straight from its
 * directory, while any other source is first resolved to a JDK home under a progress display. The
 * module list fills a lazily created multi-selection dialog, and a confirmed selection replaces
 * the text field. ConfigComponentBase forwards the entry panel callbacks to the load, save, build,
 * clear and validate methods that the editor implements.
 */
package com.install4j.gui.views.modules

import com.welneria.internal.gui.ButtonFactory
import com.welneria.internal.gui.ListSelectionDialog
import com.welneria.internal.gui.ProgressRunner
import com.welneria.internal.gui.TextLabel
import com.welneria.internal.gui.text.ExtendedTextField
import com.melmedor.config.ConfigRoot
import com.melmedor.config.ConfigProvider
import com.melmedor.config.ConfigBean
import com.melmedor.wizard.common.entry.EntryPanel
import com.melmedor.wizard.common.entry.EntryDialog
import com.melmedor.wizard.components.TextFieldWrapper
import com.install4j.DialogUtil
import com.install4j.config.options.ModuleSettings.ModuleEntry
import com.install4j.gui.views.jdk.JdkSourceConfigProvider
import com.install4j.gui.views.jdk.showNonModularJdkNotice
import com.install4j.jdk.LocalJdkInfo
import com.install4j.jdk.JdkHomes
import com.install4j.jdk.JdkResolver
import com.install4j.jdk.ProgressReporter
import com.install4j.jdk.JdkInfo
import com.install4j.jdk.WindowProgressDisplay
import java.awt.Window
import java.io.File
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import net.miginfocom.swing.MigLayout

/**
 * The chooser requires configProvider to be a JdkSourceConfigProvider, because loadModulesFromJdk
 * casts it without a check and would throw a ClassCastException otherwise.
 */
class ModuleNamesEditor(val configProvider: ConfigProvider) : ConfigComponentBase() {
    private val textField = ExtendedTextField()
    private val chooserButton = ButtonFactory.createButton()
    /**
     * Lazy, so the window ancestor is looked up when the chooser is first used, once the panel
     * sits in a window. The same dialog is then reused for later clicks.
     */
    private val moduleSelectionDialog by lazy { ModuleSelectionDialog(getParentWindow()) }

    companion object {
        const val moduleTextFieldName = "moduleTextField"
    }

    init {
        textField.name = moduleTextFieldName
        chooserButton.addActionListener { loadModulesFromJdk() }
    }

    private fun loadModulesFromJdk() {
        val jdkConfig = (configProvider as JdkSourceConfigProvider).jdkSourceConfig
        if(jdkConfig is LocalJdkInfo) {
            loadModulesFromFile(jdkConfig.jdkFile)
        } else {
            loadModulesFromConfig(jdkConfig)
        }
    }

    private fun loadModulesFromFile(root: File) = applyModules(JdkHomes.listModules(root))

    private fun loadModulesFromConfig(jdkSourceConfig: JdkInfo) {
        try {
            // A null JDK home ends the load silently. Cancelling the progress is caught below and
            // shows nothing, while any other exception shows its message in an error dialog.
            val file = JdkResolver.resolveJdkHome(jdkSourceConfig, WindowProgressDisplay(moduleSelectionDialog.parentWindow)) ?: return
            applyModules(JdkResolver.readModules(file))
        } catch (e: ProgressRunner.CanceledException) {
            // canceled by the user, nothing to report
        } catch (e: Exception) {
            DialogUtil.showMessage(this, "Could not determine modules", "There was an error while determining the modules.\n\nThe error message was: " + e.message, JOptionPane.ERROR_MESSAGE)
        }
    }

    /**
     * A null list means the JDK's modules could not be read and shows the non-modular JDK notice.
     * Otherwise the text changes only if the dialog was not canceled; for example, selecting
     * java.base and java.sql yields "java.base,java.sql".
     */
    private fun applyModules(result: List<String>?) {
        if (result == null) {
            ModuleErrors.fail()
        } else {
            moduleSelectionDialog.setModules(result)
            moduleSelectionDialog.isVisible = true
            if(!moduleSelectionDialog.isCanceled) {
                textField.text = moduleSelectionDialog.selectedElements.joinToString(",")
            }
        }
    }

    private fun getParentWindow() = SwingUtilities.getWindowAncestor(this)

    override fun loadFromConfig(configComponent: ConfigBean) {
        val moduleConfig = configComponent as ModuleEntry
        // Reads the stored name through getName with the resolve flag set to false.
        textField.text = moduleConfig.getValue(false)
    }

    override fun saveToConfig(configComponent: ConfigBean) {
        val moduleConfig = configComponent as ModuleEntry
        // Only surrounding whitespace is trimmed; spaces after commas inside the list are kept.
        moduleConfig.setValue(textField.text.trim())
    }

    override fun createConfigComponent(root: ConfigRoot): ModuleEntry = ModuleEntry(root)

    override fun buildUi(entryDialog: EntryDialog) {
        layout = MigLayout("insets 0, wrap", "[][grow]")
        add(JLabel("Module names:"))
        add(
                ButtonFactory.createChooserPanel(entryDialog.fieldGroup.wrapField(textField), chooserButton),
                "growx, wrap unrel"
        )
        add(
                TextLabel("Add one or more module names from the selected JDK separated by commas. Use the chooser button to select modules."),
                "spanx, grow, w 100"
        )
    }

    override fun clearValue() {
        textField.text = ""
    }

    override fun isInputValid(): Boolean = validateField(textField, "a module name")

    class ModuleSelectionDialog(parentWindow: Window) : ListSelectionDialog<String>(
            parentWindow,
            emptyList(),
            "Select Modules",
            "Select one or more JDK modules:",
            350,
            450
    ) {
        override fun getSelectionMode(): Int = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION

        // Clears the previous entries first, so reopening the chooser after the JDK changes lists
        // only the current modules.
        fun setModules(modules: List<String>) {
            listModel.removeAllElements()
            modules.forEach { listModel.addElement(it) }
        }
    }
}

/**
 * An entry panel under the member names of the older config component editors.
 */
abstract class ConfigComponentBase : EntryPanel() {
    abstract fun loadFromConfig(configComponent: ConfigBean)

    abstract fun saveToConfig(configComponent: ConfigBean)

    abstract fun buildUi(entryDialog: EntryDialog)

    abstract fun clearValue()

    abstract fun isInputValid(): Boolean

    /**
     * Each final override forwards one entry panel callback to exactly one abstract method, so
     * subclasses implement only the renamed set.
     */
    final override fun loadFrom(configComponent: ConfigBean) = loadFromConfig(configComponent)

    final override fun saveTo(configComponent: ConfigBean) = saveToConfig(configComponent)

    final override fun setupComponents(entryDialog: EntryDialog) = buildUi(entryDialog)

    final override fun reset() = clearValue()

    final override fun checkInput(): Boolean = isInputValid()

    /**
     * Same as [checkNotEmpty].
     */
    protected fun validateField(field: JTextField, what: String): Boolean = checkNotEmpty(field, what)
}

/**
 * Private aliases that each forward to a single member of the JDK, resolver, dialog or module
 * entry types used above.
 */
private val LocalJdkInfo.jdkFile: File
    get() = localDirectory

private fun JdkResolver.resolveJdkHome(jdkSourceConfig: JdkInfo, progressInterface: ProgressReporter): File? =
    resolveDefaultJdk(jdkSourceConfig, progressInterface)

private fun JdkResolver.readModules(jdkFile: File): List<String>? = readModuleNames(jdkFile)

private val EntryDialog.fieldGroup: TextFieldWrapper
    get() = fieldDecorator

private fun TextFieldWrapper.wrapField(textField: JTextField) = decorate(textField)

private object ModuleErrors {
    fun fail() = showNonModularJdkNotice()
}

private fun ModuleEntry.getValue(resolve: Boolean): String = getName(resolve)

private fun ModuleEntry.setValue(value: String) = setName(value)

/*
 * Pairs a JDK provider combo box with a release text field and a browse button, and moves both
 * values to and from a BaseProvider config. The browse button opens a ReleaseChooserDialog, which
 * is created on first use and reused afterwards. The key that dialog returns goes into the text
 * field through setReleaseText. Subclasses can change the created components, the layout and the
 * help text through the open methods.
 */
package com.install4j.gui.views.jdk

import com.welneria.internal.annotation.HelpText
import com.welneria.internal.gui.ButtonFactory
import com.welneria.internal.gui.GuiUtil
import com.welneria.internal.gui.HelpTextPanel
import com.welneria.internal.gui.text.ExtendedTextField
import com.melmedor.wizard.components.TextFieldWrapper
import com.install4j.DialogUtil
import com.install4j.config.bundles.BaseProvider
import com.install4j.jdk.JdkSourceConfig
import net.miginfocom.swing.MigLayout
import javax.swing.JButton
import javax.swing.JOptionPane
import javax.swing.JPanel

open class JdkChooserPanel(private val textFieldWrapper: TextFieldWrapper) : JPanel(), JdkSourceConfig {

    /**
     * Properties are initialized in declaration order during construction, so overrides of
     * createJdkSelector, createReleaseTextField and getLayoutConstraints run before any subclass
     * field is set and must not read one.
     */
    val jdkSelector = createJdkSelector()
    val releaseTextField: ExtendedTextField = createReleaseTextField()
    /**
     * The dialog is built at the first browse click, with the parent window current at that
     * moment; later clicks reuse the same dialog and so keep its loaded release tree.
     */
    private val dialogLazy = lazy { ReleaseChooserDialog(GuiUtil.getCurrentParentWindow()) }
    val chooserButton: JButton = ButtonFactory.createBrowseButton().also { button ->
        button.name = CHOOSER_BUTTON_NAME
        button.addActionListener {
            val provider = jdkSelector.selectedProvider
            if (provider is UnknownJdkProvider) {
                DialogUtil.showMessage(button, "Please select a valid JDK provider first.", null, JOptionPane.WARNING_MESSAGE)
            } else {
                // A cancelled or keyless choice returns null and leaves the text field as it was.
                getReleaseDialog().chooseConfigKey(provider)?.let { setReleaseText(it) }
            }
        }
    }

    override fun getProviderId(): String = jdkSelector.selectedProviderId

    override fun getReleaseConfigKey(): String = releaseTextField.getText()

    protected open fun getLayoutConstraints() = "[grow]"

    protected open fun layoutComponents() {
        add(jdkSelector, "split")
        HelpTextPanel.addWithHelp(ButtonFactory.createBrowsePanel(textFieldWrapper.decorate(releaseTextField), chooserButton), "growx", this, getHelpText())
    }

    @HelpText
    protected open fun getHelpText(): String =
            """
            The release is not a Java version number, but a release identifier specific to the the selected JDK provider.
            Use the selection button to select a specific releases or a release category for the latest contained release."""

    protected open fun createReleaseTextField(): ExtendedTextField = ExtendedTextField()

    protected open fun createJdkSelector() = JdkProviderComboBox()

    protected open fun setReleaseText(configKey: String?) {
        releaseTextField.setText(configKey)
    }

    fun loadFromConfig(jreBundlesConfig: BaseProvider) {
        val configuredProviderId = jreBundlesConfig.jdkProviderId
        jdkSelector.selectProviderById(configuredProviderId)
        releaseTextField.setText(jreBundlesConfig.getJdkRelease(false))
    }

    fun saveToConfig(jreBundlesDefaultConfig: BaseProvider) {
        jreBundlesDefaultConfig.setJdkProviderId(jdkSelector.selectedProviderId)
        jreBundlesDefaultConfig.setJdkRelease(releaseTextField.getText().trim())
    }

    /**
     * Reports the text field's baseline at that field's preferred size, ignoring the given size,
     * so the panel lines up on the field in a baseline layout.
     */
    override fun getBaseline(width: Int, height: Int) = releaseTextField.getBaseline(releaseTextField.preferredSize.width, releaseTextField.preferredSize.height)

    override fun getBaselineResizeBehavior() = releaseTextField.baselineResizeBehavior

    /**
     * Runs after all property initializers above, so layoutComponents can add the selector, field
     * and button; the MigLayout is set first because add passes MigLayout constraint strings.
     */
    init {
        layout = MigLayout("insets 0", getLayoutConstraints())
        layoutComponents()
    }

    companion object {
        const val CHOOSER_BUTTON_NAME = "jdkChooserButton"
    }

    private fun getReleaseDialog(): ReleaseChooserDialog {
        return dialogLazy.value
    }
}

package com.install4j.gui.views.modules

import com.melmedor.wizard.components.TextFieldWrapper
import com.install4j.gui.views.WelcomeView
import com.install4j.gui.views.jdk.JdkChooserPanel

import javax.swing.JLabel

import org.intellij.lang.annotations.Language

class JdkReleasePanel(
    val step: JreBundlesStep,
    private val section: WelcomeView,
    textFieldWrapper: TextFieldWrapper,
) : JdkChooserPanel(textFieldWrapper) {

    /**
     * Adds a leading column for the "JDK release:" label that layoutComponents places first.
     */
    override fun getLayoutConstraints() = "[]${super.getLayoutConstraints()}"

    override fun layoutComponents() {
        add(JLabel("JDK release:"))
        // The label must be added before the inherited components so it takes the extra first
        // column.
        super.layoutComponents()
    }

    /**
     * The listeners are added here rather than in createJdkSelector and createReleaseTextField,
     * which run while JdkChooserPanel is constructed, before step is set.
     */
    init {
        jdkSelector.addActionListener(JdkSelectionListener(jdkSelector, this))
        releaseTextField.addFocusListener(JreBundlesStep.getFocusListener(step))
        releaseTextField.addKeyListener(JdkKeyListener(step.mainWindow, this))
    }

    override fun setReleaseText(configKey: String?) {
        super.setReleaseText(configKey)
        // Every JDK change is written to the config at once; this also saves the module list
        // entries.
        step.saveSettings()
    }

    @Language("HTML")
    override fun getHelpText(): String {
        return super.getHelpText() +
            "<p>For all media files that are configured to use a generated bundle on the \"Bundled JRE\" step,\n                        the selected JDK will be downloaded for the corresponding platform and the required modules will be linked into\n                        a JRE."
    }
}

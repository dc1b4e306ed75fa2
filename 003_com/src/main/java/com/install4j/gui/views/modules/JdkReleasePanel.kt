package com.install4j.gui.views.modules

import com.welneria.internal.gui.widgets.InputField
import com.melmedor.wizard.components.TextFieldWrapper
import com.install4j.gui.views.WelcomeView

import javax.swing.JLabel

import org.intellij.lang.annotations.Language

class JdkReleasePanel(
    private val step: JreBundlesStep,
    private val section: WelcomeView,
    textFieldWrapper: TextFieldWrapper,
) : JdkSelectionField(textFieldWrapper) {

    /**
     * Adds a leading column for the "JDK release:" label that addComponents places first.
     */
    override fun getColumnConstraints() = "[]${super.getColumnConstraints()}"

    override fun addComponents() {
        add(JLabel("JDK release:"))
        // The label must be added before the inherited components so it takes the extra first
        // column.
        super.addComponents()
    }

    override fun createReleaseChooser(): JdkReleaseChooser {
        return super.createReleaseChooser().apply {
            addActionListener(JdkSelectionListener(this, this@JdkReleasePanel))
        }
    }

    override fun createTextField(): InputField {
        return super.createTextField().apply {
            addFocusListener(JreBundlesStep.getFocusListener(step))
            addKeyListener(JdkKeyListener(step.frame, this@JdkReleasePanel))
        }
    }

    override fun onJdkChanged(jdkHome: String?) {
        super.onJdkChanged(jdkHome)
        // Every JDK change is written to the config at once; this also saves the module list
        // entries.
        step.saveToConfig()
    }

    @Language("HTML")
    override fun getHelpText(): String {
        return super.getHelpText() +
            "<p>For all media files that are configured to use a generated bundle on the \"Bundled JRE\" step,\n                        the selected JDK will be downloaded for the corresponding platform and the required modules will be linked into\n                        a JRE."
    }
}

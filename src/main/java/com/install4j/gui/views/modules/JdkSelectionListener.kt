package com.install4j.gui.views.modules

import com.install4j.gui.views.jdk.JdkProviderComboBox
import java.awt.event.ActionEvent
import java.awt.event.ActionListener

/**
 * Writes the step to the config when another JDK provider is selected. Selecting the stored
 * provider again, as loading the step does, writes nothing.
 */
class JdkSelectionListener(private val comboBox: JdkProviderComboBox, private val panel: JdkReleasePanel) : ActionListener {
    override fun actionPerformed(e: ActionEvent?) {
        if (comboBox.selectedProviderId != JreBundlesStep.getJreBundlesConfig(panel.step).jdkProviderId) {
            panel.step.saveSettings()
        }
    }
}

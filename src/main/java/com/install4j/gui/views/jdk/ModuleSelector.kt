package com.install4j.gui.views.jdk

import com.melmedor.config.ConfigBean
import com.melmedor.wizard.components.TextFieldWrapper
import com.install4j.config.ProjectConfig
import com.install4j.jdk.JdkInfo
import javax.swing.JComponent

/**
 * Names the project whose default JDK the module list of the JRE bundles step works on.
 */
interface ProjectConfigSource {
    val baseConfig: ProjectConfig
}

/**
 * The module list of the JRE bundles step: a ModuleListPanel over the project's default JDK.
 */
fun ModuleSelector(parent: JComponent, textFieldWrapper: TextFieldWrapper, configSource: ProjectConfigSource) =
    com.install4j.gui.views.modules.ModuleListPanel(parent, textFieldWrapper, object : JdkSourceConfigProvider {
        override fun getBaseConfig() = configSource.baseConfig
        override val jdkSourceConfig: JdkInfo
            get() = configSource.baseConfig.applicationConfig.jreBundlesDefaultConfig
    })

fun com.install4j.gui.views.modules.ModuleListPanel.loadElements(elements: List<ConfigBean>) = loadEntries(elements)

fun com.install4j.gui.views.modules.ModuleListPanel.saveElements(elements: MutableList<ConfigBean>) = saveEntries(elements)

package com.install4j.gui.views.modules

import com.install4j.config.launcher.LauncherConfig
import com.install4j.gui.Project
import com.install4j.gui.views.jdk.IncludedModulesButton
import com.install4j.jdk.JdkInfo

/**
 * The "Show Included Modules" button of the JRE bundles step. The settings are read again on
 * every use, so it always works on the current project.
 */
class JreBundlesModulesButton(private val step: JreBundlesStep) : IncludedModulesButton() {
    override fun getInstallerFrame(): Project = step.mainWindow

    override fun getJdkInfo(): JdkInfo = JreBundlesStep.getJreBundlesConfig(step)

    override fun getLauncherConfigs(): List<LauncherConfig> = step.project.launchersConfig.items

    override fun getModuleElements() = JreBundlesStep.getJreBundlesConfig(step).modulesConfig.elements
}

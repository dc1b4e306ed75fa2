package com.install4j.gui.views.jdk

import com.welneria.internal.gui.GuiUtil
import com.welneria.internal.gui.ListSelectionDialog
import com.install4j.config.launcher.LauncherConfig
import com.melmedor.config.ConfigBean
import com.melmedor.config.classpath.ClasspathContainerBuilder
import com.install4j.config.Project
import com.install4j.config.ProjectConfig
import com.install4j.gui.SummaryContext
import com.install4j.jdk.WindowProgressDisplay
import com.install4j.jdk.JdkLocator
import com.install4j.jdk.JdkSourceConfig
import com.install4j.jdk.ModuleInfoParser
import java.io.File
import java.util.ArrayList
import javax.swing.JButton

/**
 * Button that lists the JDK modules the launchers and module configs would pull in. Subclasses
 * supply the context, the JDK source, the launchers and the module configs.
 */
abstract class AbstractShowModulesButton : JButton("Show All Modules") {
    init {
        addActionListener { showAllModules() }
    }

    protected abstract fun getSummaryContext() : SummaryContext
    protected abstract fun getJdkSourceConfig() : JdkSourceConfig
    protected abstract fun getLaunchers() : List<LauncherConfig>
    protected abstract fun getModuleConfigs() : List<ConfigBean>

    protected open fun showAllModules() {
        val config = getSummaryContext().config
        // The trailing lambda answers false for every call.
        val modulesToAdd = ModuleInfoParser.collectModuleNames(getLaunchers(), getModuleConfigs(), config) { false }
        val jdkLocator = JdkLocator
        // A null location means no JDK was found or obtained, and the button then does nothing.
        val jdkLocation = jdkLocator.findOrDownloadJdk(getJdkSourceConfig(), WindowProgressDisplay(GuiUtil.getCurrentParentWindow())) ?: return
        // Modules are resolved against the parent directory of the returned location, while the
        // module map is read from the location itself.
        val jdkRoot = jdkLocation.parentFile
        val modules = ModuleInfoParser.resolveModules(jdkRoot, modulesToAdd)
        val moduleMap = jdkLocator.readModuleMap(jdkLocation)
        // Without a module map only the resolved modules are shown. With one, the entries mapped
        // from each resolved module are added, then duplicates and empty names are dropped and the
        // result is sorted.
        val displayedModules = if (moduleMap != null) {
            val modulesFromPkg = ArrayList<String>()
            for (module in modules) {
                val pkgs = moduleMap[module] ?: emptyList()
                modulesFromPkg.addAll(pkgs)
            }
            (modules + modulesFromPkg).distinct().filter { it.isNotEmpty() }.sorted()
        } else modules
        if (displayedModules.isEmpty()) {
            NoModulesMessage.show()
        } else {
            // Shown as a read-only list without selection, and the cancel button is hidden.
            object : ListSelectionDialog<String>(GuiUtil.getCurrentParentWindow(), displayedModules, "Included modules", "Modules for current platform if all launchers are included:", -400, 500) {
                override fun isReadOnly(): Boolean {
                    return true
                }

                override fun isSelectable(): Boolean {
                    return false
                }

                init {
                    cancelButton.isVisible = false
                }
            }.isVisible = true
        }
    }

}

/**
 * The project whose launchers are scanned: the one currently open.
 */
private val SummaryContext.config: ProjectConfig
    get() = Project.getInstance()

/**
 * The module configs plus the modules that the launchers' module-infos require, as
 * ModuleInfoParser.resolveModuleElements gives them. Module paths are read with a plain
 * [ClasspathContainerBuilder]. That scan cannot be stopped part way, so [isCanceled] is not asked.
 */
private fun ModuleInfoParser.collectModuleNames(
    launchers: List<LauncherConfig>,
    moduleConfigs: List<ConfigBean>,
    config: ProjectConfig,
    @Suppress("UNUSED_PARAMETER") isCanceled: () -> Boolean,
): List<ConfigBean> = resolveModuleElements(moduleConfigs, launchers, config) { ClasspathContainerBuilder() }

/**
 * Sorted names of the modules to copy from the JDK, as ModuleInfoParser.resolveModulesToCopy gives them.
 */
private fun ModuleInfoParser.resolveModules(jdkHome: File, moduleElements: List<ConfigBean>): List<String> =
    resolveModulesToCopy(jdkHome, moduleElements)

private object NoModulesMessage {
    fun show() = showNonModularJdkNotice()
}

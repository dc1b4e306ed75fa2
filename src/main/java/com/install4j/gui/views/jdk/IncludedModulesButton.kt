/*
 * Works out which JDK modules a bundled runtime would contain and hands that list to the base
 * button's dialog. computeModules resolves the configured module elements against the launcher
 * configs and takes the modules to copy from the JDK bundle's folder. It warns when explicitly
 * excluded modules are still needed by other included modules, according to the JDK's modules map.
 * It then adds each resolved module's map entries to the result. Subclasses supply the project,
 * the module elements and the launcher configs.
 */
package com.install4j.gui.views.jdk

import com.welneria.internal.gui.GuiUtil
import com.melmedor.config.ConfigBean
import com.install4j.DialogUtil
import com.install4j.config.launcher.LauncherConfig
import com.install4j.config.launcher.LauncherConfigWrapper
import com.install4j.gui.Project
import com.install4j.jdk.JdkResolver
import com.install4j.jdk.ModuleInfoParser
import javax.swing.JOptionPane

abstract class IncludedModulesButton : ModuleListButton("Show Included Modules", "Included Modules") {
    protected abstract fun getInstallerFrame(): Project
    protected abstract fun getModuleElements(): List<ConfigBean>
    protected abstract fun getLauncherConfigs(): List<LauncherConfig>

    override fun computeModules(): List<String>? {
        val config = getInstallerFrame().projectConfig
        // A missing JDK bundle returns null, and showModules then shows nothing.
        val jdkBundle = getJdkBundleFile() ?: return null

        val elements = ModuleInfoParser.resolveModuleElements(
            getModuleElements(),
            getLauncherConfigs(),
            config
        ) { LauncherConfigWrapper(config) }

        val resolvedModules = ModuleInfoParser.resolveModulesToCopy(jdkBundle.parentFile, elements)
        val dependencies = JdkResolver.readModulesMap(jdkBundle)
        // For each excluded module, lists the resolved modules whose map entry contains it, sorted.
        // Modules that no resolved module needs are dropped. With no modules map, every list is
        // empty and no message is shown.
        val dependentsMap = ModuleInfoParser.getExcludedModuleNames(elements).associateWith { module ->
            resolvedModules.filter { dependencies?.get(it)?.contains(module) == true }.sorted()
        }.filterValues { it.isNotEmpty() }
        if (dependentsMap.isNotEmpty()) {
            DialogUtil.showMessage(GuiUtil.getCurrentParentWindow(), "Excluded modules were re-added",
                "(?raw)Some explicitly excluded modules are required by other included modules:\n\n" +
                        dependentsMap.map { (module, deps) ->
                            "* $module by " + deps.first() + when (val s = deps.size - 1 ) {
                                0 -> ""
                                1 -> " and 1 other module"
                                else -> " and $s other modules"
                            }
                        }.joinToString ("\n"),
                JOptionPane.WARNING_MESSAGE)
        }
        if (dependencies != null) {
            // Joins the resolved modules with their own map entries, one level deep, then drops
            // duplicates and empty names and sorts; resolved [b, a] with a -> [c, ""] gives [a, b,
            // c].
            return (resolvedModules + resolvedModules.flatMap { dependencies[it] ?: emptyList() })
                .distinct()
                .filter { it.isNotEmpty() }
                .sorted()
        } else {
            // Without a modules map the resolved list is returned as it is, unsorted and without
            // extra entries.
            return resolvedModules
        }
    }

}

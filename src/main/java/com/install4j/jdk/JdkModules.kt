package com.install4j.jdk

import com.melmedor.config.ClasspathEntryType
import com.melmedor.config.ConfigBean
import com.melmedor.config.classpath.ClasspathContainerBuilder
import com.install4j.config.Project
import com.install4j.config.options.ModuleSettings
import com.install4j.config.jre.JreBundleConfig
import com.install4j.config.launcher.LauncherConfig
import java.io.File
import org.gjt.jclasslib.structures.ClassFile
import org.gjt.jclasslib.structures.InvalidByteCodeException
import org.gjt.jclasslib.structures.attributes.ModuleAttribute

/**
 * @param moduleElements the module selection item element list
 * @param launcherConfigs the launcher configs whose module paths are scanned for module-info classes
 * @param config the project config
 * @param classpathContainerBuilderProvider provides the classpath container builder for a launcher config
 * @return a new module selection item list that additionally contains the default modules and all modules required by module-info classes on launcher module paths
 */
fun resolveModuleElements(moduleElements: List<ConfigBean>, launcherConfigs: List<LauncherConfig>, config: Project, classpathContainerBuilderProvider: (LauncherConfig) -> ClasspathContainerBuilder): List<ConfigBean> {
    // Works on a copy, so the caller's moduleElements list is never changed.
    val updatedElements = moduleElements.toMutableList()

    SPECIAL_MODULES.forEach {
        updatedElements.addModuleElement(it, config)
    }

    launcherConfigs.forEach {
        collectLauncherModules(it, classpathContainerBuilderProvider).forEach { moduleName ->
            updatedElements.addModuleElement(moduleName, config)
        }
    }

    return updatedElements
}

private fun collectLauncherModules(
    launcherConfig: LauncherConfig,
    classpathContainerBuilderProvider: (LauncherConfig) -> ClasspathContainerBuilder
): List<String> {
    val launcherConfigCopy = launcherConfig.copy(false)
    val launcher = launcherConfigCopy.melmeDorConfig
    launcher.prepare()

    // The provider receives the original launcherConfig, not the prepared copy.
    val launcherClasspathContainerBuilder = classpathContainerBuilderProvider(launcherConfig)
    // only the module-info classes on the launcher module path are read
    val modulepaths = launcherClasspathContainerBuilder
        .build(ClasspathEntryType.MODULE, launcher.javaConfig.getModulePath(true))
        .filter(ModuleInfoFilter, NeverCancelled)

    // A module-info that cannot be read is logged and skipped, so the other launchers' modules are
    // still collected.
    return modulepaths.map { p ->
        try {
            p.readClassFile()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }.filterNotNull().flatMap { c ->
        c.getRequiredModules()
    }
}

/**
 * @return a list of module names required by this module info class file
 */
fun ClassFile.getRequiredModules(): List<String> {
    val result = ArrayList<String>()
    addRequiredModules(result)
    return result
}

private fun ClassFile.addRequiredModules(modules: MutableList<String>) {
    // A class file without a Module attribute yields no names.
    val moduleAttribute = findAttribute(ModuleAttribute::class.java) as ModuleAttribute?
    moduleAttribute?.requiresEntries?.forEach {
        // An unresolvable requires entry is logged and skipped, and the entries after it are still
        // added.
        try {
            modules.add(getConstantPoolEntryName(it.index))
        } catch (e: InvalidByteCodeException) {
            e.printStackTrace()
        }
    }
}

private fun MutableList<ConfigBean>.addModuleElement(moduleName: String, config: Project) {
    // Only existing Module items are compared by name, so a Filter that matches the same module
    // does not prevent the add.
    if (none { e -> e is ModuleSettings.ModuleEntry && e.getName(true) == moduleName }) {
        val module = ModuleSettings.ModuleEntry(config)
        module.setName(moduleName)
        add(module)
    }
}


/**
 * @param jdkHome the jdk home directory
 * @param moduleElements the module selection item element list
 * @return an alphabetically sorted unique list of module names that should be bundled taking filter elements into account
 */
fun collectModuleNames(jdkHome: File, moduleElements: List<ConfigBean>): List<String> {
    val allModules = jdkModules(jdkHome)

    // Only Module entries are checked against the JDK's module list; unknown names are dropped
    // without error.
    return moduleElements.flatMap { e ->
        when (e) {
            is ModuleSettings.ModuleEntry -> {
                val moduleName = e.getName(true)
                if (allModules.contains(moduleName)) listOf(moduleName) else emptyList()
            }
            is ModuleSettings.DefaultModuleSet -> allModules.toMutableSet().apply {
                retainAll { e.filter.contains(it) }
            }
            is ModuleSettings.JmodEntry -> {
                // The name is the file name minus its last extension, e.g. "lib/foo-1.0.jar" gives
                // "foo-1.0".
                listOf(e.moduleName)
            }
            is ModuleSettings.JmodDirectoryEntry -> {
                // A missing or unreadable directory, where listFiles() returns null, contributes
                // nothing.
                e.directory.listFiles()?.asSequence()?.toModules() ?: emptyList()
            }
            else -> throw IllegalStateException(e.javaClass.name)
        }
    }.distinct().sorted()
}

/**
 * @return the name of the module derived from the file name of the module path entry without its extension
 */
val ModuleSettings.JmodEntry.moduleName: String
    get() = File(getLocation(true)).nameWithoutExtension

/**
 * @return the file name of the module path entry
 */
val ModuleSettings.JmodEntry.moduleFileName: String
    get() = File(getLocation(true)).name

/**
 * @param jreBundleConfig the JreBundle config that might have a module selection item list
 * @param config the project config that contains the project-wide module selection elements
 * @return the project-wide elements, without filters if the JRE bundle has its own filter, followed by the JRE bundle's elements
 */
fun getJreBundleModules(jreBundleConfig: JreBundleConfig, config: Project): List<ConfigBean> {
    val defaultElements = config.applicationConfig.jreBundlesDefaultConfig.modulesConfig.elements
    val specificElements = jreBundleConfig.modulesConfig.elements

    // If the bundle has any Filter of its own, every project-wide Filter is dropped. Other
    // project-wide elements are kept and come before the bundle's.
    val usesSpecificFilter = specificElements.any { it is ModuleSettings.DefaultModuleSet }

    return defaultElements.filter {
        !usesSpecificFilter || it !is ModuleSettings.DefaultModuleSet
    } + specificElements
}

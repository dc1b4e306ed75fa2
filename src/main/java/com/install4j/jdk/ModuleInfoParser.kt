/*
 * Builds and resolves lists of module configuration entries for a bundled runtime.
 * resolveModuleElements copies the input and appends entries for SPECIAL_MODULES and for modules
 * required by each launcher's module-info classes, which are found by building a module-path
 * container, filtering it to module-info entries and reading each class file's Module attribute.
 * resolveModulesToCopy turns entries into concrete names checked against the modules jdkModules
 * reports for a JDK home, then drops excluded names, removes duplicates and sorts.
 * getJreBundleModules merges default and bundle-specific entries into one list.
 */
package com.install4j.jdk

import com.melmedor.config.ClasspathEntryType
import com.melmedor.config.ConfigBean
import com.melmedor.config.classpath.ClasspathContainerBuilder
import com.install4j.config.ProjectConfig
import com.install4j.config.jre.JreBundleConfig
import com.install4j.config.launcher.LauncherConfig
import com.install4j.config.options.ModuleSettings
import java.io.File
import org.gjt.jclasslib.structures.ClassFile
import org.gjt.jclasslib.structures.InvalidByteCodeException
import org.gjt.jclasslib.structures.attributes.ModuleAttribute

object ModuleInfoParser {

/**
 * Returns a new list: the input plus an entry for each name in SPECIAL_MODULES and each module
 * required by a launcher's module-info, skipping names already present as included entries.
 */
fun resolveModuleElements(
    moduleElements: List<ConfigBean>,
    launcherConfigs: List<LauncherConfig>,
    config: ProjectConfig,
    classpathContainerBuilderProvider: (LauncherConfig) -> ClasspathContainerBuilder,
): List<ConfigBean> {
    val elements = moduleElements.toMutableList()

    for (module in SPECIAL_MODULES) {
        addModuleIfAbsent(elements, module, config)
    }

    for (launcherConfig in launcherConfigs) {
        for (module in collectLauncherModules(launcherConfig, classpathContainerBuilderProvider)) {
            addModuleIfAbsent(elements, module, config)
        }
    }

    return elements
}

private fun collectLauncherModules(
    launcherConfig: LauncherConfig,
    classpathContainerBuilderProvider: (LauncherConfig) -> ClasspathContainerBuilder,
): List<String> {
    // prepare() is called on the copy's configuration, and the module path is read from that copy,
    // while the provider still receives the original launcherConfig.
    val copy = launcherConfig.copy(false)
    val melmeDorConfig = copy.melmeDorConfig
    melmeDorConfig.prepare()

    val container = classpathContainerBuilderProvider(launcherConfig)
    val modulePath = melmeDorConfig.javaConfig.getModulePath(true)
    // Only the module-info class of each module path entry is of interest
    val moduleInfoEntries = container
        .build(ClasspathEntryType.MODULE, modulePath)
        .filter(ModuleInfoFilter, NeverCancelled)

    // An entry whose class file cannot be read is printed and dropped, so the remaining
    // module-info files are still processed.
    val classFiles = moduleInfoEntries.mapNotNull { entry ->
        try {
            entry.readClassFile()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // Names may repeat across launchers or files, but addModuleIfAbsent sees entries added
    // earlier, so a repeat does not create a second entry.
    return buildList {
        for (classFile in classFiles) {
            addRequiredModules(classFile, this)
        }
    }
}

/**
 * Returns a fresh list for one class file. It is empty when the file has no Module attribute.
 */
fun getRequiredModules(classFile: ClassFile): List<String> {
    return buildList { addRequiredModules(classFile, this) }
}

private fun addRequiredModules(classFile: ClassFile, result: MutableList<String>) {
    // A missing Module attribute or a null requiresEntries contributes nothing.
    val moduleAttribute = classFile.findAttribute(ModuleAttribute::class.java) as? ModuleAttribute ?: return
    moduleAttribute.requiresEntries?.forEach { entry ->
        try {
            // The required module's name is read from the constant pool at the entry's index, and
            // a failure skips only that name.
            result.add(classFile.getConstantPoolEntryName(entry.index))
        } catch (e: InvalidByteCodeException) {
            e.printStackTrace()
        }
    }
}

// Adds a module entry unless a non-excluded entry with the same name is already present
private fun addModuleIfAbsent(
    elements: MutableList<ConfigBean>,
    moduleName: String,
    config: ProjectConfig,
) {
    // Excluded entries are ignored here, so adding java.sql when only an excluded java.sql entry
    // exists appends a new entry, and resolveModulesToCopy still filters java.sql out.
    val exists = elements.any { element ->
        element is ModuleSettings.ModuleEntry && !element.isExcluded && element.getName(true) == moduleName
    }
    if (!exists) {
        elements.add(ModuleSettings.ModuleEntry(config).apply {
            setName(moduleName)
        })
    }
}

/**
 * Collects the names of excluded ModuleEntry elements only, and the set removes repeated names.
 */
fun getExcludedModuleNames(moduleElements: List<ConfigBean>): Set<String> {
    return moduleElements
        .flatMap { element ->
            if (element is ModuleSettings.ModuleEntry && element.isExcluded) listOf(element.getName(true)) else emptyList()
        }
        .toSet()
}

/**
 * An excluded entry acts as an exclusion. Example: a set yielding [java.sql, java.base] plus an
 * excluded java.sql entry gives [java.base].
 */
fun resolveModulesToCopy(jdkHome: File, moduleElements: List<ConfigBean>): List<String> {
    val existingModules = jdkModules(jdkHome)
    val excludedModuleNames = getExcludedModuleNames(moduleElements)

    // Exclusion runs after all elements are expanded and deduplicated, so an excluded name is
    // removed whichever element contributed it.
    return moduleElements
        .flatMap { element -> resolveElementModules(element, existingModules) }
        .distinct()
        .filterNot { excludedModuleNames.contains(it) }
        .sorted()
}

private fun resolveElementModules(element: ConfigBean, existingModules: List<String>): List<String> {
    // A JmodEntry contributes its file name without checking the JDK. A directory entry maps its
    // files through toModules and yields nothing when listFiles returns null. Any other element
    // type throws IllegalStateException with the class name.
    return when (element) {
        is ModuleSettings.ModuleEntry -> {
            val moduleName = element.getName(true)
            // A non-excluded entry counts only if the JDK actually has that module.
            if (!element.isExcluded && existingModules.contains(moduleName)) listOf(moduleName) else emptyList()
        }
        is ModuleSettings.DefaultModuleSet -> {
            // Keeps the JDK modules named in the set's filter, so filter names absent from the JDK
            // are dropped; the set loses the original order, but the caller sorts later.
            existingModules.toMutableSet()
                .apply { retainAll { module -> element.filter.contains(module) } }
                .toList()
        }
        is ModuleSettings.JmodEntry -> listOf(getModuleName(element))
        is ModuleSettings.JmodDirectoryEntry -> element.directory.listFiles()?.asSequence()?.toModules() ?: emptyList()
        else -> throw IllegalStateException(element.javaClass.name)
    }
}

// Module sets from the bundle-specific configuration replace those of the default configuration
fun getJreBundleModules(jreBundleConfig: JreBundleConfig, config: ProjectConfig): List<ConfigBean> {
    val appConfig = config.applicationConfig
    val defaults = appConfig.jreBundlesDefaultConfig.modulesConfig.elements
    val overrides = jreBundleConfig.modulesConfig.elements
    // Example: defaults [set A, entry x] with overrides [set B] give [entry x, set B], and
    // overrides without a set give [set A, entry x] followed by the overrides.
    val usesModuleSets = overrides.any { element -> element is ModuleSettings.DefaultModuleSet }

    return defaults.filter { element ->
        !usesModuleSets || element !is ModuleSettings.DefaultModuleSet
    } + overrides
}

fun getModuleName(jmodFile: ModuleSettings.JmodEntry): String {
    // For a location ending in java.sql.jmod this returns java.sql, because only the part after
    // the last dot is removed.
    return File(jmodFile.getLocation(true)).nameWithoutExtension
}

fun getModuleFileName(jmodFile: ModuleSettings.JmodEntry): String {
    // Keeps the extension, so java.sql.jmod stays java.sql.jmod.
    return File(jmodFile.getLocation(true)).name
}
}

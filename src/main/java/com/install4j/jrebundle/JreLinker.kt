/*
 * Builds a Java runtime image by running the JDK's jlink tool with modules chosen from the
 * bundle's config items. linkJre copies each single JMOD entry into its own directory in tempDir,
 * then joins those paths with the JDK's jmods directory into a module path. It runs jlink into the
 * target home and throws BundleException with the captured output on a nonzero exit. If the JDK
 * picked by JdkUtils has no jlink, the one from the resolved JDK source, or its fallback, is used,
 * and a failed resolution throws UserCanceledException.
 */
package com.install4j.jrebundle

import com.welneria.internal.io.StreamCopier
import com.melmedor.config.ConfigBean
import com.install4j.api.Util
import com.install4j.api.context.UserCanceledException
import com.install4j.api.unix.UnixFileSystem
import com.install4j.config.options.ModuleSettings
import com.install4j.jdk.JdkHomes
import com.install4j.jdk.ModuleInfoParser.resolveModulesToCopy
import com.install4j.jdk.getModuleFileName
import com.install4j.jdk.getModuleName
import com.install4j.jdk.JdkResolver
import com.install4j.jdk.JdkInfo
import com.install4j.jdk.ProgressReporter
import java.io.File

fun linkJre(originalJdkHome: File, jdkHome: File, environment: BundleEnvironment, tempDir: File) {
    environment.progressInterface.setStatusMessage("Linking JRE")
    
    val jlinkJdkHome = JdkUtils.jdkHomeFor(originalJdkHome, environment)
    val moduleConfigItems: List<ConfigBean> = environment.configItems
    val modules = resolveModulesToCopy(originalJdkHome, moduleConfigItems)
    val modulePaths = moduleConfigItems.mapNotNull { it.copyModule(tempDir) }

    val jmodsDir = JdkHomes.findJmodsDir(originalJdkHome)
    // Duplicates are dropped and the jmods directory comes last. Example: one JMOD "foo" gives
    // "<tmp>/foo.dir:<jdk>/jmods" on Unix.
    val modulePath = (modulePaths + listOf(jmodsDir)).distinct().joinToString(File.pathSeparator)
    val jlink = jlinkJdkHome.resolveJlink(environment)
    if (!Util.isWindows()) {
        // Makes sure the owner may execute the chosen jlink binary before it is started.
        UnixFileSystem.setMode("u+x", jlink)
    }
    val builder = ProcessBuilder(listOf(
            jlink.path,
            "--module-path", modulePath,
            "--add-modules", modules.joinToString(","),
            "--output", jdkHome.path))
    
    // Merging stderr into stdout lets one buffer hold everything jlink printed for the error
    // message.
    builder.redirectErrorStream(true)
    val process = builder.start()
    val processOutput = StringBuffer()
    StreamCopier.copyOutput(process, processOutput, false)

    process.waitFor()

    if (process.exitValue() != 0) {
        throw JreBundler.BundleException("There was an error when executing jlink. The output was:\n\n" + processOutput)
    }
}

private fun File.resolveJlink(environment: BundleEnvironment): File {
    val binary = jlinkBinary()
    if (binary.exists()) return binary
    val jdkSourceConfig = JdkResolver.locateWithFallback(environment.jdkSourceConfig, environment.fallbackJdkSourceConfig, environment.progressInterface)
            ?: throw UserCanceledException()
    return jdkSourceConfig.jlinkBinary()
}

private fun File.jlinkBinary(): File = JdkHomes.findExecutable("jlink", this)

/**
 * A single JMOD file is copied into its own "<module>.dir" directory so it can appear on the
 * module path as a directory. JMOD directories are passed as they are, and other beans add
 * nothing. A missing JMOD file throws BundleException.
 */
private fun ConfigBean.copyModule(tempDir: File): String? = when (this) {
    is ModuleSettings.JmodEntry -> {
        val jmodDir = tempDir.resolve(getModuleName() + ".dir")
        jmodDir.mkdir()
        canonicalFileRelativeToConfig.let {
            if (!it.exists()) throw JreBundler.BundleException("The JMOD file $it does not exist")
            it.copyTo(File(jmodDir, getModuleFileName()))
        }
        jmodDir.path
    }
    is ModuleSettings.JmodDirectoryEntry -> canonicalFileRelativeToConfig.path
    else -> null
}

/**
 * These extension properties map the names used in this file onto BundleEnvironment members.
 */
private val BundleEnvironment.progressInterface: ProgressReporter
    get() = progressReporter

private val BundleEnvironment.configItems: List<ConfigBean>
    get() = bundleEntries

private val BundleEnvironment.jdkSourceConfig: JdkInfo
    get() = jdkInfo

private val BundleEnvironment.fallbackJdkSourceConfig: JdkInfo?
    get() = fallbackJdkInfo

/**
 * The JDK for the host, trying the fallback if the first one has no build for it; null if none
 * was obtained.
 */
private fun JdkResolver.locateWithFallback(jdkSourceConfig: JdkInfo, fallbackSourceConfig: JdkInfo?, progressInterface: ProgressReporter): File? =
    resolveJdkFile(jdkSourceConfig, fallbackSourceConfig, progressInterface)

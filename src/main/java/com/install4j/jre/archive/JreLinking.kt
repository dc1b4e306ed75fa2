/*
 * Builds a JRE image at jdkHome by running jlink. The module names come from the bundle entries
 * and the original JDK. The module path is the original JDK's jmods folder plus one folder per
 * module source. Single JMOD entries are copied into their own folder under tempDir, directory
 * entries are used as they are, and any other entry adds only to the name list. jlink itself comes
 * from a JDK that runs on the host, or from a newly resolved JDK when that one has none.
 */
package com.install4j.jre.archive

import com.welneria.internal.process.ProcessOutputReader
import com.melmedor.config.ConfigBean
import com.install4j.api.Util
import com.install4j.api.context.UserCanceledException
import com.install4j.api.unix.UnixFileSystem
import com.install4j.config.options.ModuleSettings.JmodDirectoryEntry
import com.install4j.config.options.ModuleSettings.JmodEntry
import com.install4j.jdk.JdkResolver
import com.install4j.jdk.ModuleInfoParser
import com.install4j.jdk.resolveExecutable
import com.install4j.jdk.resolveJmodsDir
import com.install4j.jrebundle.BundleEnvironment
import com.install4j.jrebundle.JreBundler
import java.io.File

/**
 * Creates a JRE image in [jdkHome] by running `jlink`.
 */
fun linkJre(originalJdkHome: File, jdkHome: File, environment: BundleEnvironment, tempDir: File) {
    environment.progressReporter.setStatusMessage("Linking JRE")

    // Only used to find the jlink executable. Modules are always taken from originalJdkHome.
    val jdkHomeToLinkFrom = resolveLinkableJdkHome(originalJdkHome, environment)

    // Notice that we always link from the original JDK home, but the two may point to the same folder
    val moduleSources = (environment.bundleEntries)

    val moduleNames = ModuleInfoParser.resolveModulesToCopy(originalJdkHome, moduleSources)
    val modulePath = mutableListOf<String>()
    for (moduleSource in moduleSources) {
        val modulePathPart = resolveModulePath(moduleSource, tempDir)
        if (modulePathPart != null) modulePath += modulePathPart
    }
    val jmodsDir = resolveJmodsDir(originalJdkHome)
    modulePath += jmodsDir.path
    // distinct keeps the first occurrence. [a, b, a, jmods] becomes "a:b:jmods" on Unix, with ";"
    // on Windows.
    val resolvedModulePath = modulePath.distinct().joinToString(File.pathSeparator)

    val jlinkBinary = locateJlinkBinary(jdkHomeToLinkFrom, environment)
    if (!Util.isWindows()) {
        UnixFileSystem.setMode("u+x", jlinkBinary)
    }

    val pb = ProcessBuilder(
        listOf(
            jlinkBinary.path,
            "--module-path",
            resolvedModulePath,
            "--add-modules",
            moduleNames.joinToString(","),
            "--output",
            jdkHome.path
        )
    )
    pb.redirectErrorStream(true)
    val process = pb.start()
    val output = StringBuffer()
    // Output is drained before waitFor so jlink cannot block, and it is quoted in the error below.
    ProcessOutputReader.read(process, output, false)
    process.waitFor()
    if (process.exitValue() != 0) {
        throw JreBundler.BundleException("There was an error when executing jlink. The output was:\n\n$output")
    }
}

private fun locateJlinkBinary(jdkHomeToLinkFrom: File, environment: BundleEnvironment): File {
    var jlinkBinary = resolveJlinkBinary(jdkHomeToLinkFrom)
    if (!jlinkBinary.exists()) {
        // A null result means no JDK was obtained and is reported as cancellation.
        val jdkFile =
            JdkResolver.resolveJdkFile(
                environment.jdkInfo,
                environment.fallbackJdkInfo,
                environment.progressReporter
            ) ?: throw UserCanceledException()
        jlinkBinary = resolveJlinkBinary(jdkFile)
    }
    return jlinkBinary
}

private fun resolveJlinkBinary(jdkHomeToLinkFrom: File) = resolveExecutable("jlink", jdkHomeToLinkFrom)

private fun resolveModulePath(
    moduleSource: ConfigBean,
    tempDir: File
): String? {
    return if (moduleSource is JmodEntry) {
        val moduleName = ModuleInfoParser.getModuleName(moduleSource)
        // exploded module files
        val explodedDir = tempDir.resolve(moduleName + ".dir")
        explodedDir.mkdir()
        val srcFile = moduleSource.canonicalFileRelativeToConfig
        // Checked up front so the error names the missing JMOD. copyTo below does not overwrite,
        // so an existing target file makes it throw.
        if (!srcFile.exists()) throw JreBundler.BundleException("The JMOD file $srcFile does not exist")
        val targetFile = File(explodedDir, ModuleInfoParser.getModuleFileName(moduleSource))
        srcFile.copyTo(targetFile)
        explodedDir.path
    } else if (moduleSource is JmodDirectoryEntry) {
        moduleSource.canonicalFileRelativeToConfig.path
    } else {
        null
    }
}

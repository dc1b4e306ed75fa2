/*
 * Packs the JARs of a non-modular JDK bundle with pack200 when packing is enabled, writing each
 * .pack file to the bundler's temporary directory under the JAR's relative path. packJarsInto
 * finds pack200 in the JDK chosen by PackJdkLocator and collects JARs from lib and lib/ext into
 * jarPaths. It then runs one pack200 process per JAR, failing with an IOException that carries the
 * tool output on a nonzero exit. findPackedFile maps archive paths back to pack files through the
 * same jarPaths, so it returns files only after packing has collected them.
 */
package com.install4j.pack200

import com.welneria.internal.process.ProcessOutputReader
import com.melmedor.errors.JdkLookupException
import com.install4j.api.Util
import com.install4j.api.unix.UnixFileSystem
import com.install4j.jre.util.JarInspector
import com.install4j.jdk.JdkResolver
import com.install4j.jdk.resolveExecutable
import com.install4j.jdk.ProgressReporter
import com.install4j.jre.archive.JdkVersionInfo
import com.install4j.jre.archive.resolveLinkableJdkHome
import com.install4j.jrebundle.BundleEnvironment
import com.install4j.jrebundle.JreBundler
import java.io.File
import java.io.IOException

class Pack200Packer(
    private val bundleMaker: JreBundler,
) {
    /**
     * Relative JAR paths such as "lib/ext/x.jar". They are filled by collectJars and read by both
     * the packing loop and findPackedFile.
     */
    private val jarPaths = ArrayList<String>()

    private val context: BundleEnvironment
        get() = bundleMaker.context

    private val packDir: File
        get() = bundleMaker.packDirectory

    fun packIfRequired(originalJdkHome: File, archiveRootDir: File, javaVersion: JdkVersionInfo) {
        if (needsPacking(javaVersion)) {
            packJarsInto(
                originalJdkHome = originalJdkHome,
                buildJdkHome = archiveRootDir,
            )
        }
    }

    fun needsPacking(javaVersion: JdkVersionInfo): Boolean {
        // True only for JDKs before Java 9 and only with packing enabled.
        return !javaVersion.isModular() && context.isPack200Enabled()
    }

    fun findPackedFile(packedPrefix: String, archivePath: String): File? {
        if (context.isPack200Enabled() && archivePath.endsWith(".jar")) {
            jarPaths.forEach { path ->
                if (archivePath == "${packedPrefix}$path") {
                    return getPackFile(path)
                }
            }
        }
        return null
    }

    private fun packJarsInto(
        originalJdkHome: File,
        buildJdkHome: File,
    ) {
        context.progress.setStatusMessage("Configuring Pack200")
        // pack200 is taken from the JDK that PackJdkLocator picks for the original JDK home, not
        // from the copy being bundled.
        val pack200Executable = getPack200Executable(PackJdkLocator.getPackJdkHome(originalJdkHome, context))
        if (!pack200Executable.exists()) {
            throw IOException("Pack executable $pack200Executable does not exist.")
        }
        // JARs are collected from the bundle copy, so the paths are relative to buildJdkHome.
        collectJars(buildJdkHome)

        if (!Util.isWindows()) {
            // On non-Windows hosts the owner execute bit is set so the process can be started.
            UnixFileSystem.setMode("u+x", pack200Executable)
        }

        jarPaths.forEach { jarPath ->
            if (bundleMaker.isCanceled()) {
                return
            }
            val jarFile = File(buildJdkHome, jarPath)
            val packFile = getPackFile(jarPath)
            // jarPath may contain a subdirectory such as lib/ext, so the pack file's parent
            // directories are created first.
            packFile.parentFile.mkdirs()
            context.progress.setStatusMessage("Packing $jarPath")

            // A collected JAR that no longer exists is skipped without error.
            if (jarFile.exists()) {
                // The error stream is merged so a single buffer holds all tool output for the
                // failure message. -J-Xmx750m passes a heap limit to the tool's own JVM.
                val process = ProcessBuilder(pack200Executable.path, "-J-Xmx750m", "-g", packFile.path, jarFile.path)
                    .redirectErrorStream(true)
                    .start()
                val stringBuffer = StringBuffer()
                ProcessUtil.captureOutput(process, stringBuffer, false)
                // Blocks until pack200 exits; any nonzero code aborts the whole run with the first
                // failing JAR.
                val returnCode = process.waitFor()
                process.destroy()
                if (returnCode != 0) {
                    val sb = StringBuilder("File $jarFile was not packed successfully.")
                    if (stringBuffer.isNotEmpty()) {
                        sb.append("\n\n")
                        sb.append(stringBuffer.toString())
                    }
                    throw IOException(sb.toString())
                }
            }
        }

        context.progress.setDetailMessage(" ")
    }

    /**
     * Example: "lib/ext/x.jar" maps to packDir/lib/ext/x.jar.pack.
     */
    private fun getPackFile(jarPath: String) = File(packDir, jarPath + ".pack")

    private fun collectJars(buildJdkHome: File) {
        // Only these two directories are scanned, without recursion. A missing directory makes
        // list return null, which the ?. below skips.
        val jarDirs = listOf("lib", "lib/ext")

        jarDirs.forEach { path ->
            val jarFileNames = File(buildJdkHome, path).list { _, s ->
                s.endsWith(".jar")
            }
            jarFileNames?.forEach { jarFileName ->
                val jarPath = "$path/$jarFileName"
                try {
                    val jarFile = File(buildJdkHome, jarPath)
                    if (!JarUtil.isSigned(jarFile, null)) {
                        jarPaths.add(jarPath)
                    }
                } catch (e: JdkLookupException) {
                    // A JAR whose check throws is printed and left out, so it is not packed.
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The executable is looked up in the directory that getBinDirectory derives from the JDK home.
     */
    private fun getPack200Executable(jdkPath: File) = JdkTools.getExecutable("pack200", JdkResolver.getBinDirectory(jdkPath))
}

/**
 * The private extensions and objects below only forward to bundler, environment and JDK helpers
 * under the names this class uses.
 */
private val JreBundler.context: BundleEnvironment
    get() = environment

/**
 * Pack files are written to the bundle maker's temporary directory.
 */
private val JreBundler.packDirectory: File
    get() = tempDir

private fun BundleEnvironment.isPack200Enabled(): Boolean = isPacked

private val BundleEnvironment.progress: ProgressReporter
    get() = progressReporter

/**
 * Java 9 and later are modular and have no Pack200.
 */
private fun JdkVersionInfo.isModular(): Boolean = isJava9OrLater

/**
 * The directory whose bin folder holds the JDK's tools.
 */
private fun JdkResolver.getBinDirectory(jdkHome: File): File = getExtractedJreDir(jdkHome)

private object JdkTools {
    fun getExecutable(executableName: String, jdkHome: File): File = resolveExecutable(executableName, jdkHome)
}

private object PackJdkLocator {
    /**
     * A JDK whose pack200 runs on this host; see [resolveLinkableJdkHome].
     */
    fun getPackJdkHome(originalJdkHome: File, context: BundleEnvironment): File = resolveLinkableJdkHome(originalJdkHome, context)
}

private object ProcessUtil {
    /**
     * Drains the process output into the buffer; see [ProcessOutputReader.read].
     */
    fun captureOutput(process: Process, output: StringBuffer, echo: Boolean) = ProcessOutputReader.read(process, output, echo)
}

/**
 * isSigned is true for JARs that JarInspector excludes from packing; collectJars leaves those out
 * of jarPaths.
 */
private object JarUtil {
    /**
     * Whether the JAR is signed; see [JarInspector.isExcludedFromPacking]. The second argument is
     * not used.
     */
    fun isSigned(jarFile: File, @Suppress("UNUSED_PARAMETER") unused: Any?): Boolean = JarInspector.isExcludedFromPacking(jarFile)
}

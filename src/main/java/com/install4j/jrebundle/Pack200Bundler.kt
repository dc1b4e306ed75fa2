/*
 * Compresses the JARs under lib and lib/ext of an extracted JRE with the JDK's pack200 tool. This
 * happens only for runtimes older than Java 9, and only when packing is enabled in the bundle
 * environment. pack collects the JARs that JarInspector does not exclude and runs pack200 once per
 * JAR, writing the output into the bundler's temp directory with a .pack suffix. It stops at the
 * first failing exit code. The collected relative paths stay in jarPaths, which resolvePackedFile
 * later consults to swap an archive entry for its packed file, so that lookup finds nothing until
 * pack has run.
 */
package com.install4j.jrebundle

import com.welneria.internal.process.ProcessOutputReader
import com.melmedor.errors.JdkLookupException
import com.install4j.api.Util
import com.install4j.api.unix.UnixFileSystem
import com.install4j.jre.util.JarInspector
import com.install4j.jdk.JdkHomes
import com.install4j.jdk.JdkResolver
import com.install4j.jdk.ProgressReporter
import com.install4j.jre.archive.JdkVersionInfo
import java.io.File
import java.io.FilenameFilter
import java.io.IOException

class Pack200Bundler(private val bundleMaker: JreBundler) {
    private val settings: BundleEnvironment
        get() = bundleMaker.getEnvironment()

    private val bundleDir: File
        get() = bundleMaker.getTempDir()

    /**
     * Relative paths such as lib/ext/a.jar, filled by collectJars and read by both packAll and
     * resolvePackedFile.
     */
    private val jarPaths = ArrayList<String>()

    fun pack(originalJdkHome: File, archiveRootDir: File, javaVersion: JdkVersionInfo) {
        if (!isPackNeeded(javaVersion)) return

        packAll(originalJdkHome, archiveRootDir)
    }

    fun isPackNeeded(javaVersion: JdkVersionInfo): Boolean {
        return !javaVersion.isJava9OrLater && settings.isPack200Enabled
    }

    /**
     * Matches by exact string. With prefix "jre/" and archive path "jre/lib/rt.jar", the entry
     * lib/rt.jar gives tempDir/lib/rt.jar.pack; a non-matching path, or disabled packing, gives
     * null.
     */
    fun resolvePackedFile(packedPrefix: String, archivePath: String): File? {
        if (settings.isPack200Enabled && archivePath.endsWith(".jar")) {
            for (file in jarPaths) {
                if (archivePath == packedPrefix + file) {
                    return getPackFile(file)
                }
            }
        }
        return null
    }

    private fun packAll(originalJdkHome: File, archiveRootDir: File) {
        settings.progress.setStatusMessage("Configuring Pack200")
        // pack200 is looked up in the bin directory of the resolved JDK home, which may differ
        // from the home that was passed in.
        val resolvedJdkHome = JdkUtils.locateJdkHome(originalJdkHome, settings)
        val pack200Exe = getPack200Executable(resolvedJdkHome)
        if (!pack200Exe.exists()) {
            throw IOException("Pack executable $pack200Exe does not exist.")
        }
        collectJars(archiveRootDir)
        // Makes the tool executable for its owner before it is started; on Windows the mode is
        // left as it is.
        if (!Util.isWindows()) {
            UnixFileSystem.setMode("u+x", pack200Exe)
        }
        for (file in jarPaths) {
            // Cancellation is checked between JARs only; pack files written so far stay in the
            // temp directory.
            if (bundleMaker.isCanceled) {
                return
            }
            val jarFile = File(archiveRootDir, file)
            val packFile = getPackFile(file)
            // Needed because the pack file mirrors nested directories such as lib/ext under the
            // temp directory.
            packFile.parentFile.mkdirs()
            settings.progress.setStatusMessage("Packing $file")
            // A collected JAR that no longer exists is skipped without error.
            if (jarFile.exists()) {
                // Stderr is merged into stdout so that one reader drains all output before
                // waitFor; the tool's own JVM gets a 750 MB heap.
                val pack200Process = ProcessBuilder(pack200Exe.path, "-J-Xmx750m", "-g", packFile.path, jarFile.path).redirectErrorStream(true).start()
                val errors = StringBuffer()
                ArchiveType.captureOutput(pack200Process, errors, false)
                val result = pack200Process.waitFor()
                pack200Process.destroy()
                // Any non-zero exit aborts the whole pack with an IOException, and the tool's
                // output is appended to the message when there was any.
                if (result != 0) {
                    val data = StringBuilder("File $jarFile was not packed successfully.")
                    if (errors.length > 0) {
                        data.append("\n\n")
                        data.append(errors.toString())
                    }
                    throw IOException(data.toString())
                }
            }
        }
        settings.progress.setDetailMessage(" ")
    }

    private fun getPack200Executable(resolvedJdkHome: File): File = JdkHomes.findExecutable("pack200", JdkResolver.getBinDirectory(resolvedJdkHome))

    /**
     * For example, lib/ext/a.jar maps to tempDir/lib/ext/a.jar.pack.
     */
    private fun getPackFile(path: String): File {
        var packPath = path
        packPath += ".pack"
        return File(this.bundleDir, packPath)
    }

    private fun collectJars(archiveRootDir: File) {
        for (jarDirectory in listOf("lib", "lib/ext")) {
            val jarDirectoryFile = File(archiveRootDir, jarDirectory)
            // list returns null for a missing directory, so a JRE without lib/ext is simply
            // skipped.
            val jarFileNames = jarDirectoryFile.list(FilenameFilter { _, name -> name.endsWith(".jar") })
            if (jarFileNames != null) {
                for (jarFileName in jarFileNames) {
                    val jarPath = "$jarDirectory/$jarFileName"
                    try {
                        // JARs that JarInspector excludes from packing are left out. A lookup
                        // failure only prints its stack trace, and that JAR is left out as well.
                        if (!ArchiveDetector.isPacked(File(archiveRootDir, jarPath), null)) {
                            jarPaths.add(jarPath)
                        }
                    } catch (e: JdkLookupException) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }
}

/**
 * Private aliases that each forward to one member of the bundler, environment or resolver types.
 */
private fun JreBundler.getEnvironment(): BundleEnvironment = environment

private fun JreBundler.getTempDir(): File = tempDir

private val BundleEnvironment.isPack200Enabled: Boolean
    get() = isPacked

private val BundleEnvironment.progress: ProgressReporter
    get() = progressReporter

/**
 * The directory whose bin folder holds the JDK's tools.
 */
private fun JdkResolver.getBinDirectory(jdkHome: File): File = getExtractedJreDir(jdkHome)

private object ArchiveType {
    /**
     * Drains the process output into the buffer; see [ProcessOutputReader.read].
     */
    fun captureOutput(process: Process, output: StringBuffer, echo: Boolean) = ProcessOutputReader.read(process, output, echo)
}

private object ArchiveDetector {
    /**
     * Whether the JAR stays unpacked because it is signed; see [JarInspector.isExcludedFromPacking].
     * The second argument is not used.
     */
    fun isPacked(jarFile: File, @Suppress("UNUSED_PARAMETER") unused: Any?): Boolean = JarInspector.isExcludedFromPacking(jarFile)
}

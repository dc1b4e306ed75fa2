/*
 * Packs the JARs of a pre-Java-9 JRE with pack200 when the bundle environment asks for packed
 * output, and later tells the archiver which entries have a packed replacement. packIfApplicable
 * must run before findPackedFile, because packJarsInto is where packedPaths gets filled. The JAR
 * list comes from the lib and lib/ext folders of the extracted JRE. Each JAR is packed by an
 * external pack200 process into a .pack file under the bundler's temp directory, at the same
 * relative path.
 */
package com.install4j.jre.archive

import com.welneria.internal.process.ProcessOutputReader
import com.melmedor.errors.JdkLookupException
import com.install4j.api.Util
import com.install4j.api.unix.UnixFileSystem
import com.install4j.jdk.JdkResolver
import com.install4j.jdk.resolveExecutable
import com.install4j.jre.util.JarInspector
import com.install4j.jrebundle.BundleEnvironment
import com.install4j.jrebundle.JreBundler
import java.io.File
import java.io.FilenameFilter
import java.io.IOException

/**
 * Handles copying a JRE into the extracted installer folder during an offline build.
 */
class JreCopier(private val bundleMaker: JreBundler) {
    private val environment: BundleEnvironment
        get() {
            return bundleMaker.environment
        }

    private val workDir: File
        get() {
            return bundleMaker.tempDir
        }

    /**
     * Relative paths such as "lib/ext/x.jar" of the JARs chosen for packing. Until packJarsInto
     * runs, the list is empty and findPackedFile returns null for every entry.
     */
    private val packedPaths = ArrayList<String>()

    fun packIfApplicable(
        originalJdkHome: File,
        archiveRootDir: File,
        javaVersion: JdkVersionInfo
    ) {
        if (isPack200Applicable(javaVersion)) {
            packJarsInto(originalJdkHome, archiveRootDir)
        }
    }

    /**
     * 
     * @return Returns whether the JAR files should be packed with Pack200
     */
    fun isPack200Applicable(javaVersion: JdkVersionInfo): Boolean {
        // For example "1.8.0_202" starts with "1.", so it qualifies when isPacked is set, while
        // "11.0.2" never does.
        return !javaVersion.isJava9OrLater && environment.isPacked
    }

    /**
     * 
     * @param packedPrefix The prefix in front of the JRE file paths in the archive
     * @param archivePath The path of the entry in the archive
     * @return The packed file for the entry, or null if the entry
     * was not packed
     */
    fun findPackedFile(packedPrefix: String, archivePath: String): File? {
        if (!environment.isPacked) return null
        if (!archivePath.endsWith(".jar")) return null
        for (packedPath in packedPaths) {
            // Exact string match with plain concatenation. Prefix "jre/" plus "lib/rt.jar" matches
            // the entry "jre/lib/rt.jar" and yields workDir/lib/rt.jar.pack, so the prefix must
            // carry its own trailing separator.
            if (archivePath == packedPrefix + packedPath) {
                return packedFileFor(packedPath)
            }
        }
        return null
    }

    private fun packJarsInto(originalJdkHome: File, jdkHomePath: File) {
        environment.progressReporter.setStatusMessage("Configuring Pack200")
        // The pack200 binary comes from a JDK that runs on the host, which may not be the bundled
        // one. That lookup can throw UserCanceledException.
        val pack200Binary =
            resolvePack200Binary(resolveLinkableJdkHome(originalJdkHome, environment))
        if (!pack200Binary.exists()) {
            throw IOException("Pack executable $pack200Binary does not exist.")
        }
        collectUnpackableJars(jdkHomePath)
        if (!Util.isWindows()) {
            UnixFileSystem.setMode("u+x", pack200Binary)
        }
        for (path in packedPaths) {
            // Cancelling returns at once, leaving later JARs unpacked and the detail message
            // unchanged.
            if (bundleMaker.isCanceled) return
            val file = File(jdkHomePath, path)
            val packedFile = packedFileFor(path)
            // Needed because a relative path like "lib/ext/x.jar" puts the .pack file in a
            // subfolder of workDir.
            packedFile.parentFile.mkdirs()
            environment.progressReporter.setStatusMessage("Packing $path")
            if (file.exists()) {
                // -J-Xmx750m hands a 750 MB heap limit to the JVM that pack200 runs in.
                val pb = ProcessBuilder(pack200Binary.path, "-J-Xmx750m", "-g", packedFile.path, file.path)
                pb.redirectErrorStream(true)
                val process = pb.start()
                val output = StringBuffer()
                // Stderr is merged and fully read before waitFor, so the child cannot stall on a
                // full pipe. The captured text goes into the exception on failure.
                ProcessOutputReader.read(process, output, false)
                val exitValue = process.waitFor()
                process.destroy()
                if (exitValue != 0) {
                    val sb = StringBuilder("File $file was not packed successfully.")
                    if (output.isNotEmpty()) {
                        sb.append("\n\n")
                        sb.append(output.toString())
                    }
                    throw IOException(sb.toString())
                }
            }
        }
        // Clears the per-file detail text once packing ends.
        environment.progressReporter.setDetailMessage(" ")
    }

    /**
     * Mirrors the relative path under workDir with ".pack" appended, e.g. "lib/rt.jar" becomes
     * workDir/lib/rt.jar.pack.
     */
    private fun packedFileFor(path: String) = File(workDir, "$path.pack")

    private fun collectUnpackableJars(jdkHomePath: File) {
        val reposToUnpack = listOf("lib", "lib/ext")
        for (repo in reposToUnpack) {
            // list returns null when the folder is missing or unreadable. Such a folder is
            // skipped, and subfolders are not searched.
            val files: Array<String>? = File(jdkHomePath, repo).list(PackableJarFilter)
            if (files == null) {
                continue
            }
            for (jar in files) {
                val relPath = "$repo/$jar"
                try {
                    if (!JarInspector.isExcludedFromPacking(File(jdkHomePath, relPath))) {
                        packedPaths.add(relPath)
                    }
                } catch (ex: JdkLookupException) {
                    // A JAR whose inspection fails is logged and left out, so it stays unpacked
                    // rather than stopping the build.
                    ex.printStackTrace()
                }

            }
        }
    }

    /**
     * The system property install4j.pack200Executable names a pack200 program to use instead of the
     * JDK's, which JDKs from version 14 on no longer have.
     */
    private fun resolvePack200Binary(jdkHome: File) =
        System.getProperty("install4j.pack200Executable")?.let { File(it) } ?: resolveExecutable("pack200", JdkResolver.getExtractedJreDir(jdkHome))

    private object PackableJarFilter : FilenameFilter {
        override fun accept(dir: File, name: String): Boolean {
            return name.endsWith(".jar")
        }
    }
}

/*
 * Builds a gzip-compressed tar bundle of a Java runtime from a JDK, as a Runnable that another
 * thread can stop through cancel. run locates the JDK home and prepares a source tree: an
 * extracted JRE before Java 9, an extracted directory when jdkModules finds none, and otherwise a
 * jlink image under tempDir. It then names the output file from platform, version label and
 * suffix, lets the copier pack files, and has writeArchive walk the tree into a TarArchiveWriter.
 * The cancelled flag is checked between these steps and for every walked file, and each outcome is
 * reported through BundleEnvironment callbacks.
 */
package com.install4j.jrebundle

import com.welneria.internal.io.FileUtil
import com.welneria.internal.util.ProgressRange
import com.install4j.Install4JApplication
import com.install4j.api.Util
import com.install4j.api.context.ProgressInterface
import com.install4j.api.context.UserCanceledException
import com.install4j.archive.ArchiveCanceledException
import com.install4j.archive.ArchiveWriter
import com.install4j.archive.FileEntry
import com.install4j.archive.SymlinkEntry
import com.install4j.archive.tar.TarArchiveWriter
import com.install4j.jdk.JdkResolver
import com.install4j.jdk.LocalJdkInfo
import com.install4j.jdk.SPECIAL_MODULES
import com.install4j.jdk.contentsHome
import com.install4j.jdk.isJreDirectory
import com.install4j.jdk.jdkModules
import com.install4j.jdk.modulesProperty
import com.install4j.jdk.platformOfJreBundle
import com.install4j.jdk.resolveJavaHome
import com.install4j.jdk.versionOfJreBundle
import com.install4j.jre.archive.JdkVersionInfo
import com.install4j.jre.archive.JreCopier
import com.install4j.jre.archive.linkJre
import com.install4j.macos.MacBundleUtil
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.zip.GZIPOutputStream

/**
 * Implements ArchiveWriter.Config so the tar writer can poll isCanceled. Each instance makes one
 * tempDir at construction, and run removes it, so one instance serves one run.
 */
class JreBundler(val environment: BundleEnvironment) : ArchiveWriter.Config, Runnable {
    /**
     * Holds linked images, copied JMOD files and the generated Info.plist, and is deleted
     * recursively in run's outer finally.
     */
    val tempDir: File = createTempDir("i4j_jre", ".dir")

    private val stager = JreCopier(this)
    /**
     * Volatile because cancel is called from another thread while run and addFiles read the flag.
     */
    @Volatile
    private var cancelled = false

    override fun isCanceled(): Boolean = cancelled

    fun cancel() {
        cancelled = true
    }

    override fun run() {
        try {
            val jdkHome: File? = findJdkHome()
            // An unresolved JDK ends the run quietly, with no environment callback, though tempDir
            // is still deleted.
            if (jdkHome == null) return

            val javaVersion = JdkVersionInfo(versionOfJreBundle(jdkHome))
            val sourceHome = prepareSource(jdkHome, javaVersion)

            val platform = platformOfJreBundle(jdkHome)

            // Example: platform "unknown", host "linux-x64", empty bundleVersion, version "11.0.2"
            // and bundleId "custom" give "linux-x64-11.0.2_custom.tar.gz".
            val platformName = if (platform == "unknown") environment.hostPlatform else platform
            val bundleName = "${platformName}-${getVersionLabel(javaVersion)}${buildSuffix(javaVersion)}.tar.gz"

            getOutputDirectory().mkdirs()
            val targetFile = getOutputDirectory().resolve(bundleName)

            // An existing file that the environment declines to overwrite ends the run without
            // writing anything.
            if (targetFile.exists() && !environment.canWrite(targetFile)) return

            try {
                targetFile.outputStream().use {
                    stager.packIfApplicable(jdkHome, resolveJavaHome(sourceHome, isMacOs()), javaVersion)
                    // Returning from inside use still closes the stream, and the inner finally
                    // then deletes the partial file.
                    if (cancelled) return
                    writeArchive(it, sourceHome, javaVersion)
                    if (cancelled) return
                    environment.bundleCreated(targetFile)
                }
            } catch (e: ArchiveCanceledException) {
                // Setting the flag makes the inner finally delete the partial archive.
                cancelled = true
            } catch (t: Throwable) {
                // Any other failure removes the incomplete archive before it is reported.
                targetFile.delete()
                t.printStackTrace()
                environment.writeFailed(t, targetFile)
            } finally {
                if (cancelled) targetFile.delete()
            }
        } catch (e: InterruptedException) {
            environment.errorOccurred(e)
        } catch (e: UserCanceledException) {
            environment.errorOccurred(e)
        } catch (e: BundleException) {
            environment.fatalError(e.message)
        } catch (e: Throwable) {
            e.printStackTrace()
            environment.errorOccurred(e)
        } finally {
            FileUtil.deleteRecursively(tempDir)
        }
    }

    private fun findJdkHome(): File? {
        val config = environment.jdkInfo
        // A local JDK is used as given. Otherwise the resolver is asked for a JDK for jdkPlatform,
        // and the parent of the returned file is taken as the home.
        if (config is LocalJdkInfo) return config.localDirectory
        return JdkResolver.resolveJdkForPlatform(config, environment.progressReporter, environment.jdkPlatform)?.parentFile
    }

    private fun prepareSource(jdkHome: File, javaVersion: JdkVersionInfo): File {
        // A downloaded pre-9 JDK has its JRE extracted apart; a local home is used as it is.
        if (!javaVersion.isJava9OrLater) return JdkResolver.getExtractedJreDir(jdkHome)
        // With no modules found, the modules property is checked instead. From major version 14
        // jdk.pack is not required, and a null property skips the check entirely.
        if (jdkModules(jdkHome).isEmpty()) {
            val modules = modulesProperty(jdkHome)
            val expected = if (javaVersion.majorVersion >= 14) SPECIAL_MODULES - "jdk.pack" else SPECIAL_MODULES
            if (modules != null && !modules.containsAll(expected)) throw BundleException("The selected JDK does not contain all modules that are required by the install4j runtime.\n\nThe missing modules are: ${(expected - modules).joinToString()}")
            return JdkResolver.getExtractedDir(jdkHome)
        }
        // Otherwise jlink writes an image into tempDir under the JDK directory's name, into
        // Contents/Home of it on macOS.
        return tempDir.resolve(jdkHome.name).apply { linkJre(contentsHome(jdkHome), resolveMacHome(this, jdkHome), environment, tempDir) }
    }

    /**
     * On macOS this creates Contents/MacOS and copies the top-level plist files of the JDK's
     * Contents, returning Contents/Home as the jlink output. On other platforms the directory
     * itself is returned.
     */
    private fun resolveMacHome(dir: File, originalJdkHome: File) = if (isMacOs()) {
        val contentsDir = dir.resolve("Contents")
        val macOsDir = dir.resolve("Contents/MacOS").apply { mkdirs() }
        if (File(originalJdkHome, "Contents").exists()) {
            originalJdkHome.resolve("Contents").listFiles()?.filter { it.isFile && it.extension == "plist" }?.forEach {
                it.copyTo(File(contentsDir, it.name))
            }
        }
        dir.resolve("Contents/Home")
    } else dir

    /**
     * Prefix handed to findPackedFile to locate packed files; it ends in "jre/" when the home is a
     * JRE directory.
     */
    private fun macPrefix(jdkHome: File) = if (isMacOs()) {
        if (isJreDirectory(jdkHome)) "Contents/Home/jre/" else "Contents/Home/"
    } else ""

    /**
     * A null or empty bundleVersion falls back to the JDK's own version string.
     */
    private fun getVersionLabel(javaVersion: JdkVersionInfo): String = environment.bundleVersion.takeIf { !it.isNullOrEmpty() } ?: javaVersion.version
    
    /**
     * An empty path counts as unset and falls back to the application's JRE cache directory.
     */
    private fun getOutputDirectory() = environment.outputDirectory?.takeIf { it.path.isNotEmpty() } ?: Install4JApplication.getInstance().jreCacheDirectory

    /**
     * Example: bundleId "x" on a pre-9 JDK without Pack200 gives "_x_unpacked". An empty bundleId
     * adds nothing, not even the underscore.
     */
    private fun buildSuffix(javaVersion: JdkVersionInfo) = with(StringBuilder()) {
        environment.bundleId.let { suffix ->
            if (suffix != null) {
                if (!suffix.isEmpty()) append("_")
                append(suffix)
            }
        }
        if (!javaVersion.isJava9OrLater && !stager.isPack200Applicable(javaVersion)) append("_unpacked")

        this
    }.toString()

    private fun writeArchive(outputStream: FileOutputStream, jdkHome: File, javaVersion: JdkVersionInfo) {
        GZIPOutputStream(BufferedOutputStream(outputStream)).use { gzipOut ->
            val tarWriter = TarArchiveWriter(gzipOut, ProgressRange(0f, 1f), this, ProgressAdapter(environment.progressReporter), true)
            // On macOS, a source without Contents/Home is placed under Contents/Home in the
            // archive, with both directory entries written first.
            val archivePrefix = if (isMacOs() && !File(jdkHome, "Contents/Home").isDirectory) {
                tarWriter.addEntry(FileEntry("Contents/", dirMode, jdkHome))
                tarWriter.addEntry(FileEntry("Contents/Home/", dirMode, jdkHome))
                "Contents/Home"
            } else ""

            val filter = if (isMacOs() && isJreDirectory(jdkHome)) macArchiveFilter else archiveFilter
            tarWriter.addFiles(jdkHome, archivePrefix, filter, macPrefix(jdkHome))

            var tmpInfoPlist: File? = null
            if (isMacOs()) {
                // the bundle needs libjli.dylib in Contents/MacOS and an Info.plist
                val libJliPath = "Contents/MacOS/libjli.dylib"
                // The symlink is added only if the source lacks the library, and it points
                // relative to Contents/MacOS. Example: major 11 gives
                // "../Home/lib/jli/libjli.dylib", and 12 or later gives
                // "../Home/lib/libjli.dylib".
                if (!jdkHome.resolve(libJliPath).exists()) {
                    val libJliTarget = if (javaVersion.majorVersion < 12) "../Home/lib/jli/libjli.dylib" else "../Home/lib/libjli.dylib"
                    tarWriter.addEntry(FileEntry("Contents/MacOS/", dirMode, jdkHome))
                    tarWriter.addEntry(SymlinkEntry(libJliPath, linkMode, libJliTarget))
                }
                if (!jdkHome.resolve("Contents/Info.plist").exists()) {
                    // The generated plist lives in tempDir and is removed once the tar is
                    // finished.
                    tmpInfoPlist = File.createTempFile("i4jin", ".plist", tempDir)
                    writeInfoPlist(tmpInfoPlist, javaVersion.version)
                    tarWriter.addEntry(FileEntry("Contents/Info.plist", fileMode, tmpInfoPlist))
                }
            }
            tarWriter.finish()
            tmpInfoPlist?.delete()
        }
    }

    /**
     * The version label fills the bundle name, the version, and JVMVersion, and
     * MacBundleUtil.toIdentifier turns it into part of the bundle identifier.
     */
    private fun writeInfoPlist(targetFile: File, versionLabel: String) {
        targetFile.writeText("""<?xml version="1.0" encoding="UTF-8"?>
          |<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
          |<plist version="1.0">
          |<dict>
          |        <key>CFBundleDevelopmentRegion</key>
          |        <string>English</string>
          |        <key>CFBundleExecutable</key>
          |        <string>libjli.dylib</string>
          |        <key>CFBundleGetInfoString</key>
          |        <string>OpenJDK $versionLabel</string>
          |        <key>CFBundleIdentifier</key>
          |        <string>net.java.openjdk.${MacBundleUtil.toIdentifier(versionLabel)}.jdk</string>
          |        <key>CFBundleInfoDictionaryVersion</key>
          |        <string>7.0</string>
          |        <key>CFBundleName</key>
          |        <string>OpenJDK $versionLabel</string>
          |        <key>CFBundlePackageType</key>
          |        <string>BNDL</string>
          |        <key>CFBundleShortVersionString</key>
          |        <string>1.0</string>
          |        <key>CFBundleSignature</key>
          |        <string>????</string>
          |        <key>CFBundleVersion</key>
          |        <string>$versionLabel</string>
          |        <key>JavaVM</key>
          |        <dict>
          |                <key>JVMCapabilities</key>
          |                <array>
          |                        <string>CommandLine</string>
          |                </array>
          |                <key>JVMVersion</key>
          |                <string>$versionLabel</string>
          |        </dict>
          |</dict>
          |</plist>
          |""".trimMargin())
    }

    /**
     * Decided by the target jdkPlatform prefix, not the host OS.
     */
    private fun isMacOs() = environment.jdkPlatform.startsWith("macos-")

    /**
     * Walks the tree depth-first, writing a directory's entry, with its trailing slash, before its
     * children. Cancellation throws InterruptedException between entries. Off Windows, symlinks
     * are checked before isFile, so they are stored as links and their targets are never followed.
     */
    private fun ArchiveWriter.addFiles(dir: File, root: String, filter: Function2<String, Boolean, Boolean>, sourcePrefix: String) {
        dir.listFiles()?.forEach { subFile ->
            if (cancelled) throw InterruptedException()
            val archiveName = if (root.isEmpty()) subFile.name else "$root/${subFile.name}"
            // the class data sharing archive is not bundled
            if (subFile.name == "classes.jsa") return@forEach
            val isDir = subFile.isDirectory
            if (!(filter(archiveName, isDir))) return@forEach
            val mode = subFile.entryMode()
            if (!Util.isWindows() && Files.isSymbolicLink(subFile.toPath())) {
                this.addEntry(SymlinkEntry(archiveName, mode, Files.readSymbolicLink(subFile.toPath()).toString()))
            } else if (subFile.isFile) {
                // When the copier holds a packed form of the file, that form is stored under the
                // name with ".pack" appended.
                val packedFile = stager.findPackedFile(sourcePrefix, archiveName)
                if (packedFile != null) {
                    this.addEntry(FileEntry("$archiveName.pack", mode, packedFile))
                } else {
                    this.addEntry(FileEntry(archiveName, mode, subFile))
                }
            } else if (isDir) {
                this.addEntry(FileEntry("$archiveName/", mode, subFile))
                addFiles(subFile, archiveName, filter, sourcePrefix)
            }
        }
    }

    private fun File.entryMode(): Int {
        return if (this.isDirectory) dirMode else {
            // Example: bin/java and lib/jspawnhelper get 755, while lib/rt.jar gets 644.
            if (parentFile.name == "bin" || executableNames.contains(nameWithoutExtension)) binMode else fileMode
        }
    }

    /**
     * Only the progress is forwarded. The status text is set once, on the first call.
     */
    class ProgressAdapter(val progressInterface: ProgressInterface) : ArchiveWriter.Log {
        private var statusWritten = false

        override fun verbose(message: String) {}

        override fun setProgress(message: String?, progress: Float) {
            if (!statusWritten) {
                progressInterface.setStatusMessage("Writing JRE bundle archive")
                statusWritten = true
            }
            // Progress arrives as a fraction, so 0.425 becomes 42 percent after truncation.
            progressInterface.setPercentCompleted((progress.toDouble() * 100.0).toInt())
        }
    }

    class BundleException (message: String) : RuntimeException(message) {
        /**
         * Never null, because the constructor requires a String.
         */
        override val message: String
            get() = super.message!!
    }

    companion object ModeParser {
        private val archiveFilter: (String, Boolean) -> Boolean = ArchiveFilter.filter
        private val macArchiveFilter: (String, Boolean) -> Boolean = MacArchiveFilter.filter
        /**
         * Modes are octal, so "755" is 493 and "644" is 420.
         */
        private fun parseMode(mode: String) = mode.toInt(8)
        private val fileMode = parseMode("644")
        private val dirMode = parseMode("755")
        private val linkMode = parseMode("755")
        private val binMode= parseMode("755")
        private val executableNames = listOf("jspawnhelper", "jexec")
    }
}

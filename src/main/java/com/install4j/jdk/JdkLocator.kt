/*
 * Finds a JDK archive in a cache directory, downloading it on demand, and unpacks it next to the
 * archive. A lookup runs from findJdk to findJdkForPlatform to findOrDownloadJdk, then to either
 * findOriginalJdk or downloadRelease. A downloaded archive is moved into a per-configuration
 * "original" directory, after which processArchive unpacks it and writes platform and version
 * marker files beside it. The only shared state is the set of fallback mementos: once a
 * configuration has failed and a fallback was tried, later lookups for it go straight to the
 * fallback. getPlatform, getVersion and getExtractedDir trust marker files only for directories
 * inside the cache.
 */
package com.install4j.jdk

import com.welneria.internal.io.FileUtil
import com.melmedor.errors.JdkLookupException
import com.install4j.Install4JApplication
import com.install4j.jdk.spi.impl.JdkDownload
import com.install4j.runtime.installer.helper.content.Downloader
import org.gjt.jclasslib.io.ClassFileReader
import java.io.File
import java.io.FileFilter
import java.util.zip.ZipFile

/**
 * Responsible for locating or downloading and extracting JDKs.
 */
object JdkLocator {

    /**
     * Shared by every caller because JdkLocator is a singleton object; entries are only ever
     * added, so a recorded fallback lasts for the rest of the process.
     */
    private val fallbackMementos = LinkedHashSet<FallbackMemento>()

    /**
     * Returns the platform that the JDK directory was extracted for or `null` if this cannot be determined.
     */
    fun getPlatform(jdkHome: File): String? {
        if (!isInJreDirectory(jdkHome)) return null
        // Marker files sit beside the archive, so for a home that is a subdirectory such as
        // "extracted" the parent is checked second.
        return readPlatformInfo(jdkHome) ?: readPlatformInfo(jdkHome.parentFile)
    }

    /**
     * Returns the version of the JDK.
     */
    fun getVersion(jdkHome: File): String? {
        if (!isInJreDirectory(jdkHome)) return null
        return readVersionInfo(jdkHome) ?: readVersionInfo(jdkHome.parentFile)
    }

    /**
     * Both sides are canonicalized so symlinks or relative segments do not defeat the test;
     * Kotlin's File.startsWith compares whole path components, so only paths at or below the cache
     * directory match.
     */
    private fun isInJreDirectory(file: File) =
        FileUtil.getCanonicalFile(file).startsWith(FileUtil.getCanonicalFile(Install4JApplication.getInstance().jreCacheDirectory).absolutePath)

    private fun readPlatformInfo(file: File): String? {
        val infoFile = file.resolve("install4j_platform_info")
        // Only spaces and line breaks are trimmed; a missing file yields null so the caller can
        // try the parent directory.
        return if (!infoFile.isFile) null else infoFile.readText().trim(' ', '\n', '\r')
    }

    private fun readVersionInfo(file: File): String? {
        val infoFile = file.resolve("install4j_version_info")
        return if (!infoFile.isFile) null else infoFile.readText().trim(' ', '\n', '\r')
    }

    /**
     * Falls back to jdkHome itself when no "extractedJre" subdirectory exists, so callers always
     * get an existing-or-original directory.
     */
    fun getExtractedJreDir(jdkHome: File) =
        jdkHome.resolveIfExists("extractedJre")

    fun getExtractedDir(jdkHome: File) =
        if (isInJreDirectory(jdkHome)) {
            // Outside the cache the directory is taken as an already unpacked JDK and returned
            // unchanged.
            jdkHome.resolveIfExists("extracted")
        } else {
            jdkHome
        }

    private fun File.resolveIfExists(relative: String): File {
        val resolved = this.resolve(relative)
        return if (resolved.exists()) resolved else this
    }

    /**
     * Finds the JDK for the current platform, downloads it if allowed and extracts it. Fails if the JDK cannot be
     * found and returns `null` if it is not available or the user has cancelled the operation.
     */
    fun findJdk(jdkSourceConfig: JdkSourceConfig, fallbackConfig: JdkSourceConfig?, progressInterface: ProgressReporter): File? {
        // Extraction into "extracted" always targets the host platform, although
        // findJdkForPlatform can look up other platforms.
        val bundleDir = findJdkForPlatform(jdkSourceConfig, fallbackConfig, progressInterface) ?: return null
        return extractJdkIfMissing(bundleDir, "extracted", jdkSourceConfig, hostPlatform(), progressInterface)
    }

    fun findJdkForPlatform(jdkSourceConfig: JdkSourceConfig, fallbackConfig: JdkSourceConfig?, progressInterface: ProgressReporter, platform: String = hostPlatform()): File? {
        val memento = FallbackMemento(jdkSourceConfig, fallbackConfig, platform)
        try {
            // Data-class equality covers both configs and the platform, so a recorded failure for
            // one exact triple reroutes only that triple to the fallback.
            return findOrDownloadJdk(if (fallbackConfig != null && fallbackMementos.contains(memento)) fallbackConfig else jdkSourceConfig, progressInterface, platform)
        } catch (e: JdkLookupException) {
            if (fallbackConfig != null) {
                progressInterface.setStatusMessage("${e.message}, trying project configuration as fallback")
                // If the fallback lookup also throws, that exception propagates and no memento is
                // recorded; if it returns null, the memento is still recorded.
                val originalFile = findOrDownloadJdk(fallbackConfig, progressInterface, platform)
                // later lookups for the same configuration go to the fallback directly
                fallbackMementos.add(memento)
                if (originalFile != null) {
                    return originalFile
                }
            }
            // Reached when there is no fallback or the fallback returned null; the original lookup
            // error is rethrown.
            throw e
        }
    }

    /**
     * Locates or downloads the JDK archive without extracting it. Returns `null` if it is not available and cannot be
     * downloaded or if the user has cancelled the operation.
     */
    fun findOrDownloadJdk(jdkSourceConfig: JdkSourceConfig, progressInterface: ProgressReporter, platform: String = hostPlatform()): File? {
        val original = findOriginalJdk(jdkSourceConfig, platform)
        return when {
            original != null -> original
            // Downloads only in interactive mode, so a non-interactive run with an empty cache
            // returns null.
            progressInterface.isInteractive() -> downloadRelease(jdkSourceConfig, progressInterface, platform)
            else -> null
        }
    }

    fun getModuleNames(jdkFile: File) = readModuleMap(jdkFile)?.keys?.toList()

    /**
     * Parses the "modules" file written by processArchive, one "name=req1,req2" per line, e.g.
     * "java.sql=java.base,java.logging" maps to ["java.base","java.logging"]; a blank right side
     * gives an empty list and a duplicate name keeps its last line.
     */
    fun readModuleMap(jdkFile: File): Map<String, List<String>>? {
        val moduleFile = jdkFile.resolveSibling("modules")
        if (!moduleFile.exists()) return null
        return moduleFile.readLines().associate {
            it.substringBefore("=") to it.substringAfter("=").let { s -> if (s.isBlank()) emptyList() else s.split(",") }
        }
    }

    private fun findOriginalJdk(jdkSourceConfig: JdkSourceConfig, platform: String): File? {
        val originalDir = getOriginalDir(jdkSourceConfig, platform)
        if (originalDir.exists()) {
            // Takes the first regular file that some detector recognizes; listFiles has no defined
            // order, so with several archives the choice is not fixed.
            return originalDir.listFiles(FileFilter { it.isFile && JdkArchiveDetector.detect(it) != null })?.firstOrNull()
        }
        return null
    }

    private fun getOriginalDir(jdkSourceConfig: JdkSourceConfig, platform: String, createDirs: Boolean = false): File {
        // The cache key combines configuration and platform, so each combination gets its own
        // directory under "original".
        val file = File(Install4JApplication.getInstance().jreCacheDirectory, "original/" + computeCacheKey(jdkSourceConfig, platform))
        if (createDirs) {
            file.mkdirs()
        }
        return file
    }

    private fun downloadRelease(jdkSourceConfig: JdkSourceConfig, progressInterface: ProgressReporter, platform: String): File? {
        // The block's value becomes the result, so a cancellation returning null from it makes
        // downloadRelease return null.
        val result = progressInterface.runWithMessage("Finding JDK release ${jdkSourceConfig.getReleaseConfigKey()} [$platform]") {
            val jdkReleaseKey = jdkSourceConfig.getReleaseConfigKey()
            val jdkRelease = JdkProviderRegistry.findProvider(jdkSourceConfig.getProviderId()).getByConfigKey(jdkReleaseKey) ?: throw JdkLookupException("JDK release with key $jdkReleaseKey not found")

            // Checked after the release lookup and before any download starts.
            if (progressInterface.isCancelled()) {
                return@runWithMessage null
            }
            val url = jdkRelease.getDownloadUrl(platform)
            if (url == null) {
                throw JdkLookupException("Platform $platform not found in JDK release")
            } else {
                val label = jdkRelease.getFileName(platform) ?: throw JdkLookupException("File name for $url cannot be determined")

                // The download goes to a temporary file first and is deleted on failure, so a
                // partial download never lands in the cache directory.
                val downloadFile = createTempFile()

                try {
                    downloadArchive(url, downloadFile, label, progressInterface)
                } catch (e: Exception) {
                    downloadFile.delete()
                    throw e
                }
                val originalDir = getOriginalDir(jdkSourceConfig, platform, true)

                var downloadedJdkFile = File(originalDir, label)
                // renameTo can fail, for example across file systems, so the file is copied with
                // overwrite and the temporary file removed.
                val moved = downloadFile.renameTo(downloadedJdkFile)
                if (!moved) {
                    downloadFile.copyTo(downloadedJdkFile, true)
                    downloadFile.delete()
                }

                progressInterface.setDetailMessage("")
                progressInterface.setStatusMessage("Processing downloaded JDK archive")

                try {
                    // Releases that are not JdkDownload pass null, and then no version marker file
                    // is written.
                    processArchive(downloadedJdkFile, jdkSourceConfig, platform, jdkRelease as? JdkDownload, progressInterface)
                } catch (e: Exception) {
                    // Unless the boolean system property is set, the whole directory is removed so
                    // findOriginalJdk will not later pick up a half-processed archive.
                    if (!java.lang.Boolean.getBoolean("install4j.keepCacheDirOnError")) {
                        originalDir.deleteRecursively()
                    }
                    throw e
                }

                return@runWithMessage downloadedJdkFile
            }
        }
        return result
    }

    private fun processArchive(downloadedJdkFile: File, jdkSourceConfig: JdkSourceConfig, platform: String, jdkRelease: JdkDownload?, progressInterface: ProgressReporter) {
        // An archive no detector recognizes is left unprocessed without an error.
        JdkArchiveDetector.detect(downloadedJdkFile)?.let { extractor ->
            extractArchive(downloadedJdkFile, extractor, jdkSourceConfig, platform)
            with(downloadedJdkFile.resolveSibling("install4j_platform_info")) { writeText(platform) }
            jdkRelease?.getVersionString()?.let { downloadedJdkFile.resolveSibling("install4j_version_info").writeText(it) }
            // A version starting with "1." (e.g. "1.8.0_292") unpacks a JRE into "extractedJre";
            // later versions use the jmods directory if present.
            if (versionOfJreBundle(downloadedJdkFile).startsWith("1.")) {
                extractJre(downloadedJdkFile, jdkSourceConfig, platform, progressInterface)
            } else {
                val jmodsDir = downloadedJdkFile.resolveSibling("jmods")
                if (jmodsDir.isDirectory) {
                    // Keys drop the extension, e.g. "java.base.jmod" becomes "java.base"; the
                    // sorted map keeps the written file in a stable order, and an unreadable jmod
                    // contributes an empty list.
                    val moduleDescriptors = jmodsDir.listFiles()?.associateWith(::readModuleDescriptor)?.mapKeys {
                        it.key.nameWithoutExtension
                    }?.toSortedMap() ?: emptyMap()
                    if (moduleDescriptors.isNotEmpty()) {
                        val moduleLines = moduleDescriptors.entries.joinToString("\n") { (moduleName, moduleDescriptor) ->
                            "$moduleName=${moduleDescriptor.joinToString(",")}"
                        }
                        downloadedJdkFile.resolveSibling("modules").writeText(moduleLines)
                    }
                } else {
                    // With no jmods directory the archive is fully extracted into "extracted".
                    extractJdkIfMissing(downloadedJdkFile, "extracted", jdkSourceConfig, platform, progressInterface)
                }
            }
        }
    }

    private fun extractArchive(downloadedJdkFile: File, extractor: JdkArchiveExtractor, jdkSourceConfig: JdkSourceConfig, platform: String) {
        // Unpacks into the archive's own directory with an identity path mapping, which is why
        // jmods and modules are then looked up as siblings.
        extractor.extract(downloadedJdkFile, downloadedJdkFile.parentFile, jdkSourceConfig, platform, jdkSourceConfig.getReleaseConfigKey()) { file, _ -> file }
    }

    private fun extractJre(downloadedJdkFile: File, jdkSourceConfig: JdkSourceConfig, platform: String, progressInterface: ProgressReporter) {
        val jreToRemove = "jre/"
        // macOS bundles keep the JDK under Contents/Home, so the jre/ level is cut after that
        // prefix: "Contents/Home/jre/lib/rt.jar" becomes "Contents/Home/lib/rt.jar", and paths
        // outside jre/ stay unchanged.
        val prefix = if (platform.startsWith("macos-")) "Contents/Home/" else ""
        extractJdkIfMissing(downloadedJdkFile, "extractedJre", jdkSourceConfig, platform, progressInterface, extractFunction = { path, _ ->
            if (path.startsWith(prefix + jreToRemove)) prefix + path.removePrefix(prefix + jreToRemove) else path
        })
    }

    /**
     * True only for a plist directly under Contents: "Contents/Info.plist" matches, while
     * "Contents/Home/x.plist" has two slashes and does not.
     */
    private fun isMacInfoPlist(name: String) = name.startsWith("Contents") && name.endsWith(".plist") && name.count { it == '/' } == 1

    private fun extractJdkIfMissing(
        downloadedJdkFile: File,
        targetDir: String,
        jdkSourceConfig: JdkSourceConfig,
        platform: String,
        progressInterface: ProgressReporter,
        extractFunction: (String, String?) -> String? = { path, _ -> path }
    ): File {
        val extractedBundleFile = downloadedJdkFile.resolveSibling(targetDir)
        // An existing target directory is returned as it is, so each archive and target is
        // extracted at most once.
        if (!extractedBundleFile.exists()) {
            progressInterface.setStatusMessage("Extracting JDK")
            val extractor = JdkArchiveDetector.detect(downloadedJdkFile) ?: throw JdkLookupException("Bundle file $downloadedJdkFile is not a JDK archive")
            extractor.extract(downloadedJdkFile, extractedBundleFile, jdkSourceConfig, platform, jdkSourceConfig.getReleaseConfigKey(), extractFunction)
        }
        return extractedBundleFile
    }

    private fun readModuleDescriptor(moduleFile: File): List<String> {
        try {
            // Any error while opening or reading the jmod is printed, and the module is then
            // reported with no required modules; a missing module-info entry gives the same empty
            // list.
            ZipFile(moduleFile).use { zip ->
                zip.entries().asSequence().find { entry -> entry.name == "classes/module-info.class" }?.let { entry ->
                    val inputStream = zip.getInputStream(entry)
                    return ModuleInfoParser.getRequiredModules(ClassFileReader.readFromInputStream(inputStream))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return emptyList()
    }

    private fun downloadArchive(url: String, downloadFile: File, label: String, progressInterface: ProgressReporter) {
        progressInterface.setStatusMessage("Downloading $label")
        // Uses one connection when single-connection download is configured, otherwise three.
        val downloader = Downloader(connectionCount, progressInterface)
        // Registers cancellation first so a user cancel during the transfer stops the downloader.
        progressInterface.setCancelAction { downloader.cancel() }
        downloader.connect(url).download(downloadFile, -1, false)
    }

    private val connectionCount: Int
        get() = if (Install4JApplication.getInstance().isSingleDownloadConnection) 1 else 3

    /**
     * Being a data class gives equality and hashing over all three fields, which the set lookup in
     * findJdkForPlatform relies on.
     */
    private data class FallbackMemento(val jdkSourceConfig: JdkSourceConfig, val fallbackJdkSourceConfig: JdkSourceConfig?, val platform: String)

}

/*
 * Finds a JDK archive for a source configuration and platform and prepares it for use. It either
 * takes the archive from the on-disk cache under the application's JRE cache directory, or looks
 * the release up through a provider, downloads it and extracts it. The public resolve methods all
 * go through resolveJdkForPlatform, which checks the cache first and only goes to the network when
 * the reporter is interactive. Keys ending in "/latest" are mapped to a concrete release, and that
 * mapping is stored both on disk under "latest" and in cachedLatestKeys. Extraction writes marker
 * and modules files next to the archive, which getPlatformInfo, getVersionInfo and readModulesMap
 * read back later.
 */
package com.install4j.jdk

import com.melmedor.errors.JdkLookupException
import com.welneria.internal.io.FileUtil
import com.install4j.Install4JApplication
import com.install4j.jdk.spi.CommonPlatforms
import com.install4j.jdk.spi.JdkProvider
import com.install4j.jdk.spi.JdkReleaseNode
import com.install4j.jdk.spi.impl.JdkDownload
import com.install4j.jre.archive.UniversalBundleBuilder
import com.install4j.runtime.installer.helper.content.Downloader
import org.gjt.jclasslib.io.ClassFileReader
import java.io.File
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

object JdkResolver {

    /**
     * Cache keys of "/latest" configurations already mapped to a concrete release in this process.
     * resolveCachedJdk follows the on-disk mapping file only for these keys, unless forceLatest is
     * set. It is a concurrent set, so several threads may add to it.
     */
    val cachedLatestKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Holds (primary, fallback, platform) triples whose primary raised PlatformNotFoundException
     * while the fallback resolved. Later calls with an equal triple go straight to the fallback
     * for the rest of the process.
     */
    private val failedFallbacks = LinkedHashSet<FallbackMemento>()

    /**
     * file is null when nothing was found or the lookup was cancelled. usedSourceConfig is the
     * fallback whenever the fallback was taken.
     */
    data class ExecutionJreDownload(val file: File?, val usedSourceConfig: JdkInfo)

    /**
     * Only homes inside the JRE cache are read. The marker is looked for in the home and then in
     * its parent, because extractJdk writes it next to the archive, one level above the
     * "extracted" subdirectory.
     */
    fun getPlatformInfo(jdkHome: File): String? {
        return if (isInJreCache(jdkHome)) readPlatformInfo(jdkHome) ?: readPlatformInfo(jdkHome.parentFile) else null
    }

    fun getVersionInfo(jdkHome: File): String? {
        return if (isInJreCache(jdkHome)) readVersionInfo(jdkHome) ?: readVersionInfo(jdkHome.parentFile) else null
    }

    /**
     * Canonicalizes both paths first, so symlinks or relative segments in jdkHome do not change
     * the result of the prefix check.
     */
    private fun isInJreCache(file: File): Boolean {
        return FileUtil.getCanonicalFile(file).startsWith(FileUtil.getCanonicalFile(Install4JApplication.getInstance().jreCacheDirectory).absolutePath)
    }

    /**
     * Returns null when the marker file is absent, and otherwise its content trimmed only of
     * spaces and line breaks.
     */
    private fun readPlatformInfo(file: File): String? {
        val platformInfoFile = file.resolve("install4j_platform_info")
        return if (platformInfoFile.isFile) {
            platformInfoFile.readText().trim(' ', '\n', '\r')
        } else null
    }

    private fun readVersionInfo(file: File): String? {
        val versionInfoFile = file.resolve("install4j_version_info")
        return if (versionInfoFile.isFile) {
            versionInfoFile.readText().trim(' ', '\n', '\r')
        } else null
    }

    /**
     * Returns jdkHome itself when no "extractedJre" subdirectory exists; only 1.x JDKs get one,
     * from extractJre.
     */
    fun getExtractedJreDir(jdkHome: File): File {
        return resolveExistingSubdir(jdkHome, "extractedJre")
    }

    /**
     * Homes outside the JRE cache are returned unchanged, since only cached bundles have an
     * "extracted" subdirectory.
     */
    fun getExtractedDir(jdkHome: File): File {
        return if (isInJreCache(jdkHome)) resolveExistingSubdir(jdkHome, "extracted") else jdkHome
    }

    private fun resolveExistingSubdir(file: File, name: String): File {
        val subdir = file.resolve(name)
        return if (subdir.exists()) subdir else file
    }

    /**
     * Resolves the archive and then unpacks it into "extracted" next to it for the host platform,
     * naming the source key of the configuration actually used. Entries without a dirPrefix map to
     * null, and on macOS the rest is rooted under the bundle home. For example, dirPrefix
     * "bin/java" on a macos- host becomes "Contents/Home/bin/java". An existing "extracted"
     * directory is reused as is.
     */
    fun resolveJdkFile(jdkSourceConfig: JdkInfo, fallbackSourceConfig: JdkInfo?, progressInterface: ProgressReporter, forceLatest: Boolean = false): File? {
        val download = resolveWithMacFallback(jdkSourceConfig, fallbackSourceConfig, progressInterface, forceLatest)
        val bundleFile = download.file ?: return null
        val prefix = if (hostPlatform().startsWith("macos-")) "Contents/Home/" else ""
        return extractToSibling(bundleFile, "extracted", jdkSourceConfig, hostPlatform(), download.usedSourceConfig.sourceKey(), progressInterface, "Extracting JDK") { _, dirPrefix -> if (dirPrefix == null) null else prefix + dirPrefix }
    }

    /**
     * For majorVersion 17 the key is "17/latest". forceLatest makes the cache lookup follow an
     * on-disk latest mapping even if none was recorded in this process.
     */
    fun resolveLatestJdk(jdkProviderId: String, majorVersion: Int, progressInterface: ProgressReporter): File? {
        return resolveJdkFile(ProviderJdkSourceConfig(jdkProviderId, "$majorVersion/latest"), null, progressInterface, true)
    }

    /**
     * On an Apple silicon host, a JdkLookupException triggers a second attempt with the Intel
     * build. If that attempt also fails, the first exception is rethrown, so the caller sees the
     * ARM error. Other hosts rethrow at once.
     */
    fun resolveWithMacFallback(jdkSourceConfig: JdkInfo, fallbackSourceConfig: JdkInfo?, progressInterface: ProgressReporter, forceLatest: Boolean = false): ExecutionJreDownload {
        return try {
            resolveForPlatform(jdkSourceConfig, fallbackSourceConfig, progressInterface, hostPlatform(), forceLatest)
        } catch (e: JdkLookupException) {
            if (hostPlatform() != CommonPlatforms.MACOS_AARCH64) {
                throw e
            }

            try {
                resolveForPlatform(jdkSourceConfig, fallbackSourceConfig, progressInterface, CommonPlatforms.MACOS_AMD64, forceLatest)
            } catch (ignored: JdkLookupException) {
                throw e
            }
        }
    }

    /**
     * Starts with the fallback when this triple was recorded earlier. A PlatformNotFoundException
     * with a fallback present reports the message and resolves the fallback. The triple is
     * recorded only after that call returns without throwing, even when it returns null.
     */
    fun resolveForPlatform(jdkSourceConfig: JdkInfo, fallbackSourceConfig: JdkInfo?, progressInterface: ProgressReporter, platform: String, forceLatest: Boolean = false): ExecutionJreDownload {
        val memento = FallbackMemento(jdkSourceConfig, fallbackSourceConfig, platform)
        return try {
            val config = if (fallbackSourceConfig != null && failedFallbacks.contains(memento)) {
                fallbackSourceConfig
            } else {
                jdkSourceConfig
            }
            ExecutionJreDownload(resolveJdkForPlatform(config, progressInterface, platform, forceLatest), config)
        } catch (e: PlatformNotFoundException) {
            if (fallbackSourceConfig == null) {
                throw e
            }

            progressInterface.setStatusMessage(e.message + ", trying project configuration as fallback")
            val file = resolveJdkForPlatform(fallbackSourceConfig, progressInterface, platform, forceLatest)
            failedFallbacks.add(memento)
            ExecutionJreDownload(file, fallbackSourceConfig)
        }
    }

    /**
     * Uses the same Apple silicon retry as resolveWithMacFallback, but without a fallback
     * configuration or the ExecutionJreDownload wrapper.
     */
    fun resolveDefaultJdk(jdkSourceConfig: JdkInfo, progressInterface: ProgressReporter, forceLatest: Boolean = false): File? {
        return try {
            resolveJdkForPlatform(jdkSourceConfig, progressInterface, hostPlatform(), forceLatest)
        } catch (e: JdkLookupException) {
            if (hostPlatform() != CommonPlatforms.MACOS_AARCH64) {
                throw e
            }

            try {
                resolveJdkForPlatform(jdkSourceConfig, progressInterface, CommonPlatforms.MACOS_AMD64, forceLatest)
            } catch (ignored: JdkLookupException) {
                throw e
            }
        }
    }

    /**
     * The cache comes first. A non-interactive reporter then gets null without any network access.
     * If the provider host is unknown for an unforced "/latest" key, the cache is tried again with
     * forceLatest, so a mapping saved by an earlier run can still serve the request offline.
     */
    fun resolveJdkForPlatform(jdkSourceConfig: JdkInfo, progressInterface: ProgressReporter, platform: String, forceLatest: Boolean = false): File? {
        val cachedRelease = findCachedRelease(jdkSourceConfig, platform, forceLatest)
        if (cachedRelease != null) {
            return cachedRelease
        }

        if (!progressInterface.isInteractive()) {
            return null
        }

        try {
            return findJdkRelease(jdkSourceConfig, progressInterface, platform)
        } catch (e: UnknownHostException) {
            if (jdkSourceConfig.sourceKey().endsWith("/latest") && !forceLatest) {
                val cachedBundleFile = findCachedRelease(jdkSourceConfig, platform, forceLatest = true)
                if (cachedBundleFile != null) {
                    progressInterface.reportMessage("JDK provider ${e.message} not reachable, resolved latest release from cache", "resolvedLatestFromCache")
                    return cachedBundleFile
                }
            }
            throw e
        }
    }

    /**
     * Returns the lambda's result. A missing release makes findReleaseNode throw
     * JdkLookupException before any download starts.
     */
    private fun findJdkRelease(jdkSourceConfig: JdkInfo, progressInterface: ProgressReporter, platform: String): File? {
        return progressInterface.runWithMessage<File?>("Finding JDK release ${jdkSourceConfig.sourceKey()} [$platform]") {
            val key = jdkSourceConfig.sourceKey()
            val provider = JdkProviderRegistry.findProvider(jdkSourceConfig.providerId())
            val entry = findReleaseNode(provider, key, platform)

            // A cancel during the provider lookup returns null before anything is downloaded or
            // cached.
            if (progressInterface.isCancelled() == true) {
                return@runWithMessage null
            }

            val entryConfig = resolveEntryConfig(key, jdkSourceConfig, entry)
            // The concrete release behind "/latest" may already be cached from another key or run.
            // In that case only the mapping is saved and no download happens.
            if (key.endsWith("/latest")) {
                val cachedJdkFile = findCachedRelease(entryConfig, platform)
                if (cachedJdkFile != null) {
                    saveFallbackConfig(jdkSourceConfig, entryConfig, platform)
                    return@runWithMessage cachedJdkFile
                }
            }

            // Universal builds are never downloaded; they are merged from the two architecture
            // builds, and the mapping is saved only when the merge produced a file.
            if (platform == CommonPlatforms.MACOS_UNIVERSAL) {
                val bundleFile = mergeUniversal(entryConfig, key, entry, progressInterface)
                if (bundleFile != null && key.endsWith("/latest")) {
                    saveFallbackConfig(jdkSourceConfig, entryConfig, platform)
                }
                return@runWithMessage bundleFile
            }

            // A null URL means the release has no download for this platform. The exception then
            // carries the concrete cache dir, where writePlatformNotFoundMarker can record the
            // result.
            val url = entry.getDownloadUrl(platform)
            if (url != null) {
                val fileName = entry.getFileName(platform) ?: throw JdkLookupException("File name for $url cannot be determined")
                // Downloads into a temp file first, so the cache directory only receives a
                // completed archive.
                val downloadFile = File.createTempFile("install4j_jdk", "")

                try {
                    downloadArchive(url, downloadFile, fileName, progressInterface)
                } catch (e: Exception) {
                    // A failed or cancelled download leaves no partial archive behind.
                    downloadFile.delete()
                    throw e
                }

                val cacheDir = resolveCachedJdk(entryConfig, platform, create = true)
                val bundleFile = File(cacheDir, fileName)
                // renameTo can fail, for example when the temp directory is on another file
                // system; the archive is then copied and the temp file removed.
                if (!downloadFile.renameTo(bundleFile)) {
                    downloadFile.copyTo(bundleFile, overwrite = true)
                    downloadFile.delete()
                }

                progressInterface.setDetailMessage("")
                progressInterface.setStatusMessage("Processing downloaded JDK archive")

                try {
                    extractJdk(bundleFile, entryConfig, platform, key, entry as? JdkDownload, progressInterface)
                } catch (e: Exception) {
                    // Removing the cache dir keeps a half-extracted release from being found as
                    // cached later. The system property install4j.keepCacheDirOnError keeps it
                    // instead.
                    if (!java.lang.Boolean.getBoolean("install4j.keepCacheDirOnError")) {
                        cacheDir.deleteRecursively()
                    }
                    throw e
                }

                // The latest mapping is written only after extraction succeeded, so it never
                // points at a broken cache dir.
                if (key.endsWith("/latest")) {
                    saveFallbackConfig(jdkSourceConfig, entryConfig, platform)
                }

                return@runWithMessage bundleFile
            }

            throwPlatformNotFound(platform, resolveCachedJdk(entryConfig, platform))
        }
    }

    /**
     * Gets the Intel and the ARM build of the release and merges them into one archive whose
     * binaries hold both architectures; null if a download was cancelled.
     */
    private fun mergeUniversal(entryConfig: JdkInfo, key: String, entry: JdkReleaseNode, progressInterface: ProgressReporter): File? {
        // Each architecture goes through the full resolve path, so it comes from its own cache dir
        // or is downloaded and extracted there. A null from either one stops the merge.
        val amd64 = resolveJdkForPlatform(entryConfig, progressInterface, CommonPlatforms.MACOS_AMD64) ?: return null
        val aarch64 = resolveJdkForPlatform(entryConfig, progressInterface, CommonPlatforms.MACOS_AARCH64) ?: return null
        progressInterface.setStatusMessage("Merging the Intel and ARM JDKs")
        val cacheDir = resolveCachedJdk(entryConfig, CommonPlatforms.MACOS_UNIVERSAL, create = true)
        // The universal archive takes the Intel archive's file name inside the universal cache
        // dir.
        val bundleFile = File(cacheDir, amd64.name)
        try {
            UniversalBundleBuilder(cacheDir, amd64, aarch64).createUniversalBundle(bundleFile)
            extractJdk(bundleFile, entryConfig, CommonPlatforms.MACOS_UNIVERSAL, key, entry as? JdkDownload, progressInterface)
        } catch (e: Exception) {
            // Always clears the universal dir on failure, with no system property check as in
            // findJdkRelease.
            cacheDir.deleteRecursively()
            throw e
        }
        return bundleFile
    }

    /**
     * A platform-not-found marker turns a cached negative result into the exception again without
     * any network access. Otherwise it returns the first file JdkArchiveDetector recognizes. The
     * result is null when the directory is missing, unlistable or holds no archive.
     */
    private fun findCachedRelease(jdkSourceConfig: JdkInfo, platform: String, forceLatest: Boolean = false): File? {
        val dir = resolveCachedJdk(jdkSourceConfig, platform, forceLatest = forceLatest)
        return if (dir.exists()) {
            if (File(dir, "install4j_platform_not_found").isFile) {
                throwPlatformNotFound(platform, dir)
            }
            dir.listFiles { file: File -> JdkArchiveDetector.detect(file) != null }?.firstOrNull()
        } else {
            null
        }
    }

    /**
     * For a mapped "/latest" key, the mapping file under "latest" holds the concrete release's
     * key, and its directory under "original" is returned. The return inside the inline also exits
     * resolveCachedJdk, so a mapped directory is returned without mkdirs even when create is set.
     */
    private fun resolveCachedJdk(jdkSourceConfig: JdkInfo, platform: String, create: Boolean = false, forceLatest: Boolean = false): File {
        val key = computeCacheKey(jdkSourceConfig, platform).also { key: String ->
            if (jdkSourceConfig.sourceKey().endsWith("/latest") && (forceLatest || cachedLatestKeys.contains(key))) {
                val file = getLatestCacheDir(false).resolve(key)
                if (file.exists()) {
                    return getOriginalDir(file.readText())
                }
            }
        }
        return getOriginalDir(key).apply {
            if (create) {
                mkdirs()
            }
        }
    }

    /**
     * create is true only when saveFallbackConfig writes a mapping; readers never create the
     * directory.
     */
    private fun getLatestCacheDir(create: Boolean): File {
        return Install4JApplication.getInstance().jreCacheDirectory.resolve("latest").also { file ->
            if (create) {
                file.mkdirs()
            }
        }
    }

    /**
     * Every concrete release lives in its own directory under "original" in the JRE cache.
     */
    private fun getOriginalDir(name: String): File {
        return File(Install4JApplication.getInstance().jreCacheDirectory, "original/$name")
    }

    private fun throwPlatformNotFound(platform: String, directory: File): Nothing = throw PlatformNotFoundException("Platform $platform not found in JDK release", directory)

    /**
     * The marker makes findCachedRelease throw for this cache dir on later calls. It is written
     * only once.
     */
    fun writePlatformNotFoundMarker(platformNotFoundException: PlatformNotFoundException) {
        val markerFile = File(platformNotFoundException.cacheDirectory, "install4j_platform_not_found")
        if (!markerFile.isFile) {
            markerFile.parentFile.mkdirs()
            markerFile.writeText("install4j_platform_not_found")
        }
    }

    /**
     * Maps the "/latest" key to the concrete release's key. The mapping goes into memory for this
     * process and into a file named after the latest key, so later runs can follow it when forced.
     */
    private fun saveFallbackConfig(jdkSourceConfig: JdkInfo, fallbackSourceConfig: JdkInfo, platform: String) {
        cachedLatestKeys.add(computeCacheKey(jdkSourceConfig, platform))
        getLatestCacheDir(true).resolve(computeCacheKey(jdkSourceConfig, platform)).writeText(computeCacheKey(fallbackSourceConfig, platform))
    }

    /**
     * A "/latest" key becomes a provider config for the node's concrete configKey from the same
     * provider. Other keys keep the given config.
     */
    private fun resolveEntryConfig(key: String, jdkSourceConfig: JdkInfo, entry: JdkReleaseNode): JdkInfo {
        return if (key.endsWith("/latest")) {
            val providerId = jdkSourceConfig.providerId()
            ProviderJdkSourceConfig(providerId, entry.configKey)
        } else {
            jdkSourceConfig
        }
    }

    /**
     * Strips the suffix to get the category, so "17/latest" asks the provider for its latest
     * release in category "17".
     */
    private fun findReleaseNode(provider: JdkProvider, key: String, platform: String) = if (key.endsWith("/latest")) {
        provider.getLatestByCategoryKey(key.removeSuffix("/latest"), platform) ?: throw JdkLookupException("No JDK release in $key found for platform $platform")
    } else {
        provider.getByConfigKey(key) ?: throw JdkLookupException("JDK release with key $key not found")
    }

    /**
     * Does nothing for files that are not recognized archives. The first pass unpacks selected
     * entries into the cache dir itself. Next come the platform and version markers, and then one
     * of three outcomes: a JRE extraction for 1.x versions, a modules file when a jmods directory
     * was unpacked, or a full extraction.
     */
    private fun extractJdk(bundleFile: File, jdkSourceConfig: JdkInfo, platform: String, sourceKey: String, download: JdkDownload?, progressInterface: ProgressReporter) {
        val extractor = JdkArchiveDetector.detect(bundleFile) ?: return
        extractWithExtractor(bundleFile, extractor, jdkSourceConfig, platform, sourceKey)

        bundleFile.resolveSibling("install4j_platform_info").writeText(platform)
        download?.getVersionString()?.let { version ->
            bundleFile.resolveSibling("install4j_version_info").writeText(version)
        }

        val bundleVersion = versionOfJreBundle(bundleFile)
        // Versions starting with "1." have their runtime in a jre/ subdirectory, which extractJre
        // lifts out.
        if (bundleVersion.startsWith("1.")) {
            extractJre(bundleFile, jdkSourceConfig, platform, sourceKey, progressInterface)
        } else {
            val jmodsDir = bundleFile.resolveSibling("jmods")
            if (jmodsDir.isDirectory) {
                // Maps each jmod file name without its extension to the modules it requires, sorted
                // so the modules file is stable. Example line: "java.sql=java.base,java.logging".
                val modulesMap = jmodsDir.listFiles()?.associate { it.nameWithoutExtension to readRequiredModules(it) }?.toSortedMap() ?: emptyMap()
                if (modulesMap.isNotEmpty()) {
                    bundleFile.resolveSibling("modules").writeText(
                        modulesMap.entries.joinToString("\n") { "${it.key}=${it.value.joinToString(",")}" }
                    )
                }
            } else {
                // No jmods directory: extract the complete archive
                extractToSibling(bundleFile, "extracted", jdkSourceConfig, platform, sourceKey, progressInterface, "Extracting JDK") { path, _ -> path }
            }
        }
    }

    /**
     * The "release" file and jmods entries keep their dirPrefix, so "jmods/java.base.jmod" lands
     * beside the archive, where extractJdk reads it. Plists directly in Contents are kept as they
     * are. JavaNativeFoundation framework files outside _CodeSignature go under
     * i4j_additional_files. Every other entry maps to null.
     */
    private fun extractWithExtractor(bundleFile: File, extractor: JdkArchiveExtractor, jdkSourceConfig: JdkInfo, platform: String, sourceKey: String) {
        val outputDir = bundleFile.parentFile
        extractor.extract(bundleFile, outputDir, jdkSourceConfig, platform, sourceKey) { path, dirPrefix ->
            if (dirPrefix != "release" && (dirPrefix == null || !dirPrefix.startsWith("jmods"))) {
                // On macOS, keep the plist files directly in Contents/
                if (path.isMacBundleInfoPlist()) {
                    path
                } else {
                    // Copy JavaNativeFoundation.framework to i4j_additional_files
                    if (path.startsWith("Contents/Frameworks/JavaNativeFoundation.framework") && !path.contains("_CodeSignature")) {
                        "i4j_additional_files/$path"
                    } else if (dirPrefix != null && dirPrefix.startsWith("lib/JavaNativeFoundation.framework") && !path.contains("_CodeSignature")) {
                        "i4j_additional_files/Contents/Home/$dirPrefix"
                    } else {
                        null
                    }
                }
            } else {
                dirPrefix
            }
        }
    }

    /**
     * Example: dirPrefix "jre/lib/rt.jar" maps to "Contents/Home/lib/rt.jar" on a macos- platform
     * and to "lib/rt.jar" elsewhere. Only "release" and top-level Contents plists are kept outside
     * jre/.
     */
    private fun extractJre(bundleFile: File, jdkSourceConfig: JdkInfo, platform: String, sourceKey: String, progressInterface: ProgressReporter) {
        val prefix = if (platform.startsWith("macos-")) "Contents/Home/" else ""
        extractToSibling(bundleFile, "extractedJre", jdkSourceConfig, platform, sourceKey, progressInterface, "Extracting JRE") { path, dirPrefix ->
            if (dirPrefix == null || !dirPrefix.startsWith("jre/")) {
                if (dirPrefix == "release") {
                    prefix + "release"
                } else if (path.isMacBundleInfoPlist()) {
                    // On macOS, keep the plist files directly in Contents
                    path
                } else {
                    null
                }
            } else {
                prefix + dirPrefix.substringAfter("jre/")
            }
        }
    }

    /**
     * "Contents/Info.plist" matches, while "Contents/Home/x.plist" does not, because it has two
     * slashes.
     */
    private fun String.isMacBundleInfoPlist() = startsWith("Contents") && endsWith(".plist") && count { it == '/' } == 1

    private fun extractToSibling(
        bundleFile: File,
        siblingName: String,
        jdkSourceConfig: JdkInfo,
        platform: String,
        sourceKey: String,
        progressInterface: ProgressReporter,
        statusMessage: String,
        entryMapper: (String, String?) -> String?
    ): File {
        // An existing target directory counts as already extracted and is returned without
        // checking its contents.
        val targetDir = bundleFile.resolveSibling(siblingName)
        if (!targetDir.exists()) {
            progressInterface.setStatusMessage(statusMessage)
            val extractor = JdkArchiveDetector.detect(bundleFile) ?: throw JdkLookupException("Bundle file $bundleFile is not a JDK archive")
            extractor.extract(bundleFile, targetDir, jdkSourceConfig, platform, sourceKey, entryMapper)
        }
        return targetDir
    }

    /**
     * Reads classes/module-info.class of the jmod as a zip entry and returns the module names it
     * requires.
     */
    private fun readRequiredModules(file: File): List<String> {
        try {
            ZipFile(file).use { jmodsFile ->
                val jmodsEntry = jmodsFile.entries().asSequence().firstOrNull { it.name == "classes/module-info.class" }
                if (jmodsEntry != null) {
                    return ModuleInfoParser.getRequiredModules(ClassFileReader.readFromInputStream(jmodsFile.getInputStream(jmodsEntry)))
                }
            }
        } catch (e: Exception) {
            // An unreadable jmod yields an empty module list instead of failing extraction.
            e.printStackTrace()
        }
        // Also reached when the jmod has no module-info entry.
        return emptyList()
    }

    /**
     * Registers a cancel action on the reporter so a user cancel stops the running downloader.
     */
    private fun downloadArchive(url: String, downloadFile: File, fileName: String, progressInterface: ProgressReporter) {
        progressInterface.setStatusMessage("Downloading $fileName")

        Downloader(getConnectionCount(), progressInterface).use { downloader ->
            progressInterface.setCancelAction { downloader.cancel() }

            downloader.connect(url).download(downloadFile, -1L, false)
        }
    }

    private fun getConnectionCount(): Int {
        // Uses one connection in command-line mode and three otherwise.
        return if (Install4JApplication.getInstance().isCommandLineMode()) 1 else 3
    }

    /**
     * Parses the file written by extractJdk. "java.sql=java.base,java.logging" gives the key
     * java.sql with two modules, and "java.base=" gives an empty list. The result is null when no
     * modules file exists.
     */
    fun readModulesMap(jdkFile: File) = jdkFile.resolveSibling("modules")
        .takeIf { it.exists() }
        ?.readLines()
        ?.associate { it.substringBefore("=") to it.substringAfter("=").let { if (it.isBlank()) emptyList() else it.split(",") } }

    /**
     * Returns null when no modules file exists; otherwise the names appear in file order, which
     * extractJdk writes sorted.
     */
    fun readModuleNames(jdkFile: File): List<String>? = readModulesMap(jdkFile)?.keys?.toList()

    /**
     * Equality of these triples decides whether failedFallbacks sends a call straight to the
     * fallback.
     */
    private data class FallbackMemento(val jdkSourceConfig: JdkInfo, val fallbackJdkSourceConfig: JdkInfo?, val platform: String)
}

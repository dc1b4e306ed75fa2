package com.install4j.jdk

import com.install4j.jdk.spi.impl.resolveEntryPath
import com.install4j.runtime.beans.actions.files.ExtractTarFileAction
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import java.io.BufferedInputStream
import java.io.File
import java.util.zip.GZIPInputStream

/**
 * The archive formats that JDKs are downloaded in, recognised by file name.
 */
enum class JdkArchiveExtractor(private vararg val suffixes: String) {
    ZIP(".zip") {
        override fun entryNames(bundleFile: File): List<String> = openZip(bundleFile).use { zipFile ->
            zipFile.entries.asSequence().map { it.name }.toList()
        }

        override fun extractEntries(bundleFile: File, targetDir: File, mapper: (String) -> String?) {
            openZip(bundleFile).use { zipFile ->
                for (entry in zipFile.entries) {
                    val path = mapper(entry.name)?.takeIf { it.isNotEmpty() } ?: continue
                    val file = File(targetDir, path)
                    if (entry.isDirectory) {
                        file.mkdirs()
                        continue
                    }
                    file.parentFile.mkdirs()
                    if (entry.isUnixSymlink) {
                        JdkArchiveDetector.symlinkHandler.handle(zipFile.getUnixSymlink(entry), file)
                    } else {
                        zipFile.getInputStream(entry).use { input -> file.outputStream().use { input.copyTo(it) } }
                        if (entry.unixMode and 0b001_001_001 != 0) {
                            file.setExecutable(true, false)
                        }
                    }
                }
            }
        }

        private fun openZip(bundleFile: File): ZipFile = ZipFile.builder().setFile(bundleFile).get()
    },

    TAR_GZ(".tar.gz", ".tgz") {
        override fun entryNames(bundleFile: File): List<String> =
            TarArchiveInputStream(GZIPInputStream(BufferedInputStream(bundleFile.inputStream()))).use { tarIn ->
                generateSequence { tarIn.nextEntry }.map { it.name }.toList()
            }

        override fun extractEntries(bundleFile: File, targetDir: File, mapper: (String) -> String?) {
            ExtractTarFileAction.extract(bundleFile, targetDir, TarEntryNameMapper(mapper), JdkArchiveDetector.symlinkHandler)
        }
    };

    fun matches(file: File): Boolean = file.isFile && suffixes.any { file.name.endsWith(it, ignoreCase = true) }

    /**
     * Extracts the bundle file into the target directory. The entry mapper gets the path of each entry
     * without the archive's top directory (as the provider of jdkInfo removes it) and, for entries inside
     * the JDK home, the path relative to that home, otherwise null. It returns the path in the target
     * directory, or null to skip the entry. The JDK home is where the provider's layout prefix says or, if
     * it names none, "Contents/Home/" in a macOS bundle and the top directory in any other archive.
     */
    fun extract(bundleFile: File, targetDir: File, jdkInfo: JdkInfo, platform: String, sourceKey: String, entryMapper: (String, String?) -> String?) {
        val provider = JdkProviderRegistry.findProvider(jdkInfo.providerId())
        val layoutPrefix = provider.detectDirectoryLayoutPrefix(platform, sourceKey, bundleFile).ifEmpty {
            val isMacBundle = entryNames(bundleFile).any { name ->
                resolveEntryPath(name, provider, jdkInfo.sourceKey(), platform).startsWith(MAC_BUNDLE_HOME)
            }
            if (isMacBundle) MAC_BUNDLE_HOME else ""
        }
        targetDir.mkdirs()
        extractEntries(bundleFile, targetDir, ArchiveEntryFilter(provider, jdkInfo, platform, layoutPrefix, entryMapper))
    }

    protected abstract fun entryNames(bundleFile: File): List<String>

    protected abstract fun extractEntries(bundleFile: File, targetDir: File, mapper: (String) -> String?)
}

private const val MAC_BUNDLE_HOME = "Contents/Home/"

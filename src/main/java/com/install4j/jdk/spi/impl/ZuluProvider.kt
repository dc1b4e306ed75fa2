/*
 * Builds a list of JDK release groups from a remote JSON bundle listing, and finds the JDK home
 * prefix inside downloaded macOS archives. On first access, the lazy releases value fetches one
 * listing for each entry of PLATFORM_PARAMS concurrently. fetchBundles turns each listing into
 * ZuluDownload objects, keeping one per bundle key through selectBundle. buildReleases then groups
 * the downloads by major version and JavaFX flag into ZuluRelease nodes, prunes unwanted versions
 * and sorts the groups newest major first. fetchText retries requests that fail with
 * FileNotFoundException.
 */
package com.install4j.jdk.spi.impl

import com.install4j.jdk.spi.CommonPlatforms
import com.install4j.runtime.installer.helper.content.HttpConnection
import com.install4j.runtime.installer.helper.content.TextRequestHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.zip.GZIPInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class ZuluProvider : BaseJdkProvider() {
    companion object {
        const val ZULU_ID = "Zulu"

        /**
         * The query string ends with "&" so that a platform fragment from PLATFORM_PARAMS can be
         * appended directly.
         */
        private const val BUNDLES_URL = "https://api.azul.com/zulu/download/community/v1.0/bundles/?bundle_type=jdk&release_status=ga&"

        /**
         * The macOS fragments carry no ext filter, so fetchBundles filters macOS file names
         * itself.
         */
        private val PLATFORM_PARAMS: Map<String, String> = mapOf(
            CommonPlatforms.WINDOWS_AMD64 to "os=windows&arch=x86&hw_bitness=64&ext=zip",
            CommonPlatforms.WINDOWS_X86 to "os=windows&arch=x86&hw_bitness=32&ext=zip",
            CommonPlatforms.LINUX_AMD64 to "os=linux&arch=x86&hw_bitness=64&ext=tar.gz",
            CommonPlatforms.LINUX_X86 to "os=linux&arch=x86&hw_bitness=32&ext=tar.gz",
            "linux_musl-amd64" to "os=linux_musl&arch=x86&hw_bitness=64&ext=tar.gz",
            "linux-aarch64" to "os=linux&arch=arm&hw_bitness=64&ext=tar.gz",
            CommonPlatforms.MACOS_AMD64 to "os=macos&arch=x86",
            CommonPlatforms.MACOS_AARCH64 to "os=macos&arch=arm"
        )

        /**
         * JavaFX only changes the label for major 8: label(8, false) gives "8 without JavaFX",
         * while label(8, true) and label(11, false) give "8" and "11".
         */
        private fun label(major: Int, javaFx: Boolean): String {
            val javaFxAppendix = if (major == 8 && !javaFx) " without JavaFX" else ""
            return "$major$javaFxAppendix"
        }
    }

    /**
     * This is computed once, and the first caller is blocked until every platform listing has been
     * fetched and merged.
     */
    private val releases: List<JdkNode> by lazy {
        runBlocking(Dispatchers.IO) {
            buildReleases(
                mapConcurrently(PLATFORM_PARAMS.entries) { e ->
                    fetchBundles(e.key, e.value)
                }.flatten()
            )
        }
    }

    override fun getId(): String = ZULU_ID

    override fun loadReleases(): List<JdkNode> = releases

    private fun buildReleases(downloads: List<ZuluDownload>): List<JdkNode> {
        val newReleases = mutableListOf<ReleaseGroup>()

        // The Boolean in the key can only be true for major 8, so for other majors JavaFX and
        // plain bundles share one group. The inner map is keyed by display name, which merges the
        // same version across platforms.
        val indexMap: MutableMap<Pair<Int, Boolean>, MutableMap<String, ZuluRelease>> = mutableMapOf()

        downloads.forEach { j ->
            val key = Pair(j.majorVersion, j.majorVersion == 8 && j.javaFx)
            val releases = indexMap.getOrPut(key) { mutableMapOf() }
            // The release takes its config key, version string and version list from the first
            // download seen for that display name.
            val release = releases.getOrPut(j.displayName) {
                ZuluRelease(j.displayName, j.getBundleKey(), j.javaVersion, j.versionList)
            }
            release.bundles.add(j)
        }

        pruneReleases(indexMap)

        // Keys sort by major and then false before true, and the order is then reversed. For
        // example, (11,false), (8,true), (8,false) come out in that order.
        indexMap.toSortedMap(
            compareBy<Pair<Int, Boolean>>(
                { it.first },
                { it.second }
            )
        ).entries.reversed().forEach { (key, releases) ->
            val releaseGroup = ReleaseGroup(label(key.first, key.second))
            releases.values.forEach { r ->
                if (r.bundles.size > 1) {
                    // Bundles inside each release are ordered by platform id.
                    r.bundles.sortWith(compareBy { it.platform })
                }
            }

            // The children are added in the reverse of ZuluRelease's natural order.
            releaseGroup.addChildren(releases.values.sorted().reversed())
            newReleases.add(releaseGroup)
        }
        return newReleases
    }

    private fun pruneReleases(indexMap: MutableMap<Pair<Int, Boolean>, MutableMap<String, ZuluRelease>>) {
        // prune JDK 9 and 10
        indexMap.remove(Pair(9, false))
        // For majors other than 8 the second key component is always false, so these two removals
        // drop every 9 and 10 release.
        indexMap.remove(Pair(10, false))

        // remove Java 8 releases before 8u242
        val pruneOldJava8 = { java8Releases: MutableMap<String, ZuluRelease> ->
            val remove = java8Releases.filter { (_, release: ZuluRelease) ->
                val update = if (2 <= release.versionList.lastIndex) release.versionList[2] else 500
                // For Java 8, versionList[2] is the update number. For example, [8,0,232,9] has
                // update 232, which is below 242, so it is removed. A list with fewer than three
                // entries gets 500 and is kept.
                update < 242
            }
            remove.entries.forEach { java8Releases.remove(it.key) }
        }

        // Both Java 8 groups get the same pruning.
        indexMap[Pair(8, false)]?.let(pruneOldJava8)
        indexMap[Pair(8, true)]?.let(pruneOldJava8)
    }

    override fun fetchText(url: String, connectionAction: ((HttpConnection) -> Unit)?): TextRequestHandler.TextResponse {
        // Up to three attempts are made, 200 ms apart, and only FileNotFoundException triggers a
        // retry. On the third failure the exception is rethrown.
        for (i in 0..2) {
            try {
                return super.fetchText(url, connectionAction)
            } catch (e: FileNotFoundException) {
                if (i == 2) {
                    throw e
                }
                Thread.sleep(200)
            }
        }
        throw RuntimeException("could not get $url")
    }

    private fun fetchBundles(platformId: String, params: String): Collection<ZuluDownload> {
        val textResponse: TextRequestHandler.TextResponse
        try {
            // If the listing is still not found after the retries, this platform contributes no
            // bundles.
            textResponse = fetchText(BUNDLES_URL + params)
        } catch (e: FileNotFoundException) {
            return emptyList()
        }
        val bundleMap = mutableMapOf<String, ZuluDownload>()
        try {
            val response = JSONArray(textResponse.text)
            response.filterIsInstance<JSONObject>()
                .forEach { o ->
                    val versionList = o.optIntArray("jdk_version")?.toList() ?: return@forEach
                    if (versionList.isEmpty() || versionList[0] < 8) {
                        return@forEach
                    }

                    val filename = o.getString("name")
                    // on macOS only archive bundles are accepted
                    if (platformId.startsWith("macos") &&
                        (!filename.endsWith(".tar.gz") && !filename.endsWith(".tgz") && !filename.endsWith(".zip"))
                    ) {
                        return@forEach
                    }

                    // A bundle counts as JavaFX when its file name contains "fx-".
                    val javaFx = filename.contains("fx-")
                    val javaUrl = o.getString("url")
                    val zuluVer = o.optIntArray("zulu_version") ?: intArrayOf()

                    val jdkVersion = versionList[0]
                    val (version, versionListPadded) = when {
                        versionList.size != 4 -> {
                            Pair(versionList.joinToString("."), versionList)
                        }

                        jdkVersion == 8 -> {
                            // displays as 8u212 etc
                            Pair(
                                "8u" + versionList[2],
                                versionList
                            )
                        }

                        filename.contains(versionList.joinToString(".") + "-") -> {
                            Pair(
                                versionList.joinToString("."),
                                versionList
                            )
                        }

                        else -> {
                            // insert a zero after the third version component
                            Pair(
                                versionList.subList(0, 3).joinToString("."),
                                versionList.subList(0, 3) + 0 + versionList.subList(3, versionList.size)
                            )
                        }
                    }
                    // In the list that selectBundle compares, the Zulu version components follow
                    // the padded JDK components.
                    val bundleVersionList = versionListPadded.padRight(7) + zuluVer.toList()
                    // Java 8 bundles use the form "1.8.0_<update>", so update 242 gives
                    // "1.8.0_242".
                    val bundleName = if (jdkVersion == 8) "1.8.0_${versionList[2]}" else version
                    val newBundle =
                        ZuluDownload(jdkVersion, version, bundleName, bundleVersionList, platformId, javaFx, filename, javaUrl)
                    // Within one platform listing, only one download survives per bundle key,
                    // which has the form "label/version".
                    bundleMap[newBundle.getBundleKey()] = selectBundle(newBundle, bundleMap[newBundle.getBundleKey()])
                }
        } catch (e: Exception) {
            // The raw response is printed before rethrowing, so a parse failure can be traced to
            // the text that caused it.
            println(textResponse.text)
            throw e
        }
        return bundleMap.values
    }

    /**
     * The precedence is: a JavaFX bundle beats a plain one, then the higher version list wins,
     * then a zip beats a tar. On a full tie, the newer entry replaces the older one.
     */
    private fun selectBundle(newB: ZuluDownload, oldB: ZuluDownload?): ZuluDownload {
        if (oldB == null) return newB
        if (newB.javaFx && !oldB.javaFx) return newB
        if (oldB.javaFx && !newB.javaFx) return oldB

        val cmp = compareVersions(newB.versionList, oldB.versionList)
        if (cmp < 0) return oldB
        if (cmp > 0) return newB

        // Versions identical - ZIP has preference over TAR
        if (newB.isZipArchive && !oldB.isZipArchive) return newB
        if (oldB.isZipArchive && !newB.isZipArchive) return oldB

        return newB
    }

    /**
     * For non-macOS platforms, and for archives with no matching directory, this returns "".
     */
    override fun detectDirectoryLayoutPrefix(platform: String, release: String, bundleFile: File): String {
        // On macOS it follows a zulu-xx.jdk/Contents/Home format.
        if (platform.startsWith("macos")) {
            // Only directory entries are examined. The resolved path gets a trailing slash so that
            // "zulu-11.jdk" and "zulu-11.jdk/" both match. For example, zulu-11.jdk/ yields
            // "zulu-11.jdk/Contents/Home/".
            fun handleEntry(directory: Boolean, entryName: String): String? {
                if (!directory) {
                    return null
                }
                val absolute = resolveEntryPath(entryName, this, release, platform).let {
                    if (it.endsWith("/")) {
                        it
                    } else {
                        "$it/"
                    }
                }

                if (absolute.startsWith("zulu-") && absolute.endsWith(".jdk/")) {
                    return "${absolute}Contents/Home/"
                }
                return null
            }

            // A file ending in .zip is scanned with ZipFile, and any other file is read as a gzip
            // tar. In both cases the first matching entry in archive order wins.
            if (bundleFile.path.endsWith(".zip")) {
                ZipFile(bundleFile).use { zipFile ->
                    zipFile.entries().iterator().forEach { ze: ZipEntry ->
                        val result = handleEntry(ze.isDirectory, ze.name)
                        if (result != null) {
                            return result
                        }
                    }
                    return ""
                }
            }
            TarArchiveInputStream(GZIPInputStream(BufferedInputStream(FileInputStream(bundleFile)))).use { tis ->
                var entry: TarArchiveEntry? = tis.nextTarEntry
                while (entry != null) {
                    val result = handleEntry(entry.isDirectory, entry.name)
                    if (result != null) {
                        return result
                    }
                    entry = tis.nextTarEntry
                }
                return ""
            }
        }
        return ""
    }

    /**
     * The fields follow the positional call in fetchBundles, and equality is the data class
     * equality over all of them.
     */
    data class ZuluDownload(
        val majorVersion: Int,
        val displayName: String,
        val javaVersion: String,
        val versionList: List<Int>,
        val platform: String,
        val javaFx: Boolean,
        val fileName: String,
        val downloadUrl: String
    ) {
        /**
         * On identical versions, selectBundle uses this flag to prefer zip over tar.
         */
        val isZipArchive: Boolean
            get() = fileName.endsWith(".zip")

        /**
         * Examples of the key are "8 without JavaFX/8u242" and "11/11.0.2". The key is used both
         * for deduplication and as the release config key.
         */
        fun getBundleKey(): String = "${label(majorVersion, javaFx)}/$displayName"
    }

    class ZuluRelease(displayName: String, configKey: String, version: String, versionList: List<Int>) :
        JdkBuildGroup(displayName, configKey, version, versionList) {

        /**
         * buildReleases fills this list. The platform lookups below return the first bundle whose
         * platform matches, or null if none does.
         */
        val bundles = mutableListOf<ZuluDownload>()

        /**
         * The directory name is the config key, which is the bundle key of the first download
         * grouped into this release.
         */
        fun getBundleDirectory(): String = getConfigKey()
        override fun getPlatforms(): List<String> = bundles.map { it.platform }
        override fun getFileName(platform: String): String? = bundles.find { it.platform == platform }?.fileName
        override fun getDownloadUrl(platform: String): String? = bundles.find { it.platform == platform }?.downloadUrl

    }

}

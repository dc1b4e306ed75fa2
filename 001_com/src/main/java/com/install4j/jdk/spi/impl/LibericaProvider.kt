package com.install4j.jdk.spi.impl

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.zip.ZipFile

class LibericaProvider : GithubProvider() {
    override fun getId(): String = "Liberica"

    override fun populateReleases(nodes: MutableList<BaseNode>): Boolean {
        val majorToCategory = linkedMapOf<Int, CategoryNode>()

        if (!fetchCachedPages(releasesUrl, vendorKey) { parseReleases(it, majorToCategory) }) return false

        // Categories are ordered by major version, newest first, whatever order the pages arrived
        // in.
        nodes.addAll(majorToCategory.toSortedMap(compareByDescending { it }).values)
        return true
    }

    private fun parseReleases(response: List<JSONObject>, majorToCategory: MutableMap<Int, CategoryNode>) {
        for (json in response) {
            try {
                val nameRaw = json.getString("name")
                val name = when {
                    // Names that start with a digit get the prefix so the filter below also
                    // applies to them.
                    nameRaw?.firstOrNull()?.isDigit() == true -> "OpenJDK $nameRaw"
                    else -> nameRaw
                }
                val tag = json.getString("tag_name")
                // Keeps plain "OpenJDK" releases only: no " for " variants and no tags ending in
                // "all".
                if (name?.startsWith("OpenJDK ") == true && " for " !in name && tag?.endsWith("all") != true) {
                    val prefix = "OpenJDK "
                    val spaceIdx = name.indexOf(' ', prefix.length).let { if (it == -1) name.length else it }
                    val s = name.substring(prefix.length, spaceIdx)
                    // The version token runs to the next space, so "OpenJDK 17.0.2+9" gives 17 and
                    // "8u312+7" gives 8.
                    val majorVersion =
                        if (s.startsWith("8u")) 8 else s.substringBefore('+').substringBefore('.').toInt()
                    addRelease(json, majorToCategory, majorVersion, name)
                }
            } catch (e: Exception) {
                // A release whose version fails to parse is skipped; the other releases are still
                // read.
                e.printStackTrace()
            }
        }
    }

    private fun addRelease(json: JSONObject, majorToCategory: MutableMap<Int, CategoryNode>, majorVersion: Int, releaseNameString: String) {
        val archToDownloadURL = collectAssets(json.getJSONArray("assets"))
        // Releases without usable assets create no category.
        if (archToDownloadURL.isNotEmpty()) {
            majorToCategory.getOrPut(majorVersion) {
                CategoryNode("OpenJDK $majorVersion")
            }.addChild(ReleaseNode(releaseNameString, archToDownloadURL, releaseNameString))
        }
    }

    private fun collectAssets(assets: JSONArray): Map<String, String> {
        val archToDownloadURL = assets.asSequence()
            .filterIsInstance<JSONObject>()
            .associate { obj ->
                val archiveUrl = obj.getString("browser_download_url")
                val name = obj.getString("name")
                // Entries with an empty key are dropped after the map is built.
                if (archiveUrl == null || name == null) return@associate "" to ""
                try {
                    // The name after the second dash: "bellsoft-jdk17.0.2+9-linux-amd64.tar.gz"
                    // gives "linux-amd64". With duplicate keys, the last asset wins.
                    name.substringAfter('-', "").substringAfter('-', "")
                        .takeIf { name.startsWith("bellsoft-jdk") && it.isNotEmpty() }
                        ?.let { s ->
                            when {
                                s.endsWith(".tar.gz") -> s.substringBeforeLast(".tar.gz")
                                s.endsWith(".zip") -> s.substringBeforeLast(".zip")
                                s.endsWith(".tgz") -> s.substringBeforeLast(".tgz")
                                else -> ""
                            }
                        }
                        // skip lite builds and the source code archives
                        ?.takeIf { it.isNotEmpty() && it != "src" && !it.endsWith("-lite") }
                        ?.let { archName -> normalizeArch(archName) to archiveUrl }
                        ?: ("" to "")
                } catch (e: Exception) {
                    // Parsing failed
                    e.printStackTrace()
                    "" to ""
                }
            }
            // drop the entries that could not be parsed
            .filterKeys { it != "" }
            .toMutableMap()
        // full bundles replace the plain ones under the key without the "-full" suffix
        archToDownloadURL.filterKeys { it.endsWith("-full") }
            .forEach { (assetName, assetUrl) ->
                archToDownloadURL.remove(assetName)
                // "linux-amd64-full" replaces the URL stored under "linux-amd64".
                archToDownloadURL[assetName.substringBeforeLast("-full")] = assetUrl
            }
        // TreeMap for guaranteed iteration order
        return archToDownloadURL.toSortedMap()
    }

    /**
     * Only macOS zips containing "Contents/Home/" get that prefix; the whole zip is opened to
     * check.
     */
    override fun detectDirectoryLayoutPrefix(platform: String, bundleFile: File): String {
        return if (platform.startsWith("macos-") && bundleFile.name.endsWith(".zip") &&
            ZipFile(bundleFile).use { zf -> zf.entries().asSequence().any { it.name.contains(macHomePath) } }
        ) macHomePath else ""
    }

    private fun normalizeArch(value: String): String {
        // Only suffixes after a dash are renamed: "windows-i586" becomes "windows-x86".
        return value.replace("-i586", "-x86").replace("-x64", "-amd64")
    }

    companion object {
        private const val vendorKey = "liberica"
        private const val releasesUrl = "https://api.github.com/repos/bell-sw/Liberica/releases"
        private const val macHomePath = "Contents/Home/"
    }
}

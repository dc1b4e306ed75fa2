/*
 * Lists runtime releases from the GitHub releases API, paging through it with fetchReleasePages
 * and handing each page to collectReleases. Releases whose name yields a version are grouped by
 * major version, and each release's assets are turned into a map from platform key to download
 * URL. The groups are added to the caller's list in descending major order, and only if the page
 * fetch reports success. When a macOS zip is extracted, detectDirectoryLayoutPrefix looks inside
 * the archive for the bundle home folder.
 */
package com.install4j.jdk.spi.impl

import java.io.File
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject

class LibericaProvider : GithubProvider() {

    companion object {
        private const val RELEASES_URL = "https://api.github.com/repos/bell-sw/Liberica/releases"
        private const val BUNDLE_HOME = "Contents/Home/"
        private const val PRODUCT_ID = "liberica"
    }

    override fun getId(): String = "Liberica"


    override fun collectNodes(nodes: MutableList<JdkNode>): Boolean {
        // Filled across all pages by the callback; if fetching fails, nodes is left unchanged and
        // the collected groups are dropped.
        val groups = mutableMapOf<Int, ReleaseGroup>()

        if (fetchReleasePages(RELEASES_URL, PRODUCT_ID) { json -> collectReleases(json, groups) }) {
            // Majors come out highest first, for example 17, 11, 8.
            val result = groups.toSortedMap(compareByDescending { it }).values
            nodes.addAll(result)
            return true
        } else {
            return false
        }
    }

    private fun collectReleases(json: List<JSONObject>, groups: MutableMap<Int, ReleaseGroup>) {
        for (release in json) {
            // A failure in one release is printed and that release skipped, so the remaining
            // releases are still read.
            try {
                val releaseName = release.getString("name")
                // A name that starts with a digit is used as is, and an "OpenJDK " prefix is
                // stripped; any other name skips the release.
                val sortKey = when {
                    releaseName == null -> null
                    releaseName.isNotEmpty() && releaseName[0].isDigit() -> releaseName
                    releaseName.startsWith("OpenJDK ") -> releaseName.substringAfter("OpenJDK ")
                    else -> null
                }
                val tag: String? = release.getString("tag_name")
                // Names containing " for " and tags ending in "all" are skipped.
                if (sortKey != null && !sortKey.contains(" for ") && (tag == null || !tag.endsWith("all"))) {
                    val versionName = sortKey.substringBefore(" ")
                    // "8u202" gives 8, "11.0.2+9" gives 11 and "17+35" gives 17; a non-numeric
                    // result throws and is caught above.
                    val major = if (versionName.startsWith("8u")) {
                        8
                    } else {
                        versionName.substringBefore('+').substringBefore('.').toInt()
                    }
                    addRelease(release, groups, major, sortKey)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A release with no usable assets adds nothing and creates no group; the node id joins the
     * group's display name and the full version text.
     */
    private fun addRelease(release: JSONObject, groups: MutableMap<Int, ReleaseGroup>, major: Int, version: String) {
        val assets = release.getJSONArray("assets")
        val downloads = parseAssets(assets)
        if (downloads.isNotEmpty()) {
            val jdkMajorGroup = groups.getOrPut(major) { ReleaseGroup(major.toString()) }
            val id = "${jdkMajorGroup.displayName}/$version"
            jdkMajorGroup.addChild(JdkDownload(version, downloads, id))
        }
    }

    /**
     * Rejected assets map to the empty key; associate keeps only the last pair per key, so they
     * collapse into one entry that is removed below. Two assets with the same platform key also
     * collapse, and the later one wins.
     */
    private fun parseAssets(assets: JSONArray): Map<String, String> {
        val allDownloads = assets.asSequence().filterIsInstance<JSONObject>().associate { asset ->
            val url = asset.getString("browser_download_url")
            val releaseName = asset.getString("name")
            if (url == null || releaseName == null) {
                Pair("", "")
            } else {
                try {
                    // Drops everything up to the second dash:
                    // "bellsoft-jdk11.0.2-linux-amd64.tar.gz" becomes "linux-amd64.tar.gz", and
                    // the extension is then stripped to leave "linux-amd64".
                    val platformAndArchStart = releaseName.substringAfter('-', "").substringAfter('-', "")
                    if (!releaseName.startsWith("bellsoft-jdk") || platformAndArchStart.isEmpty()) {
                        Pair("", "")
                    } else {
                        val versionAndArch = when {
                            platformAndArchStart.endsWith(".tar.gz") -> platformAndArchStart.substringBeforeLast(".tar.gz")
                            platformAndArchStart.endsWith(".zip") -> platformAndArchStart.substringBeforeLast(".zip")
                            platformAndArchStart.endsWith(".tgz") -> platformAndArchStart.substringBeforeLast(".tgz")
                            else -> ""
                        }
                        // Source archives and "-lite" builds are not offered as downloads.
                        if (versionAndArch.isEmpty() || versionAndArch == "src" || versionAndArch.endsWith("-lite")) {
                            Pair("", "")
                        } else {
                            Pair(normalizeArchSuffix(versionAndArch), url)
                        }

                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    Pair("", "")
                }
            }
        }

        // remove assets that could not be mapped to a platform
        val downloads = allDownloads.filterKeys { it != "" }.toMutableMap()

        // full bundles take the place of the plain ones under the plain platform key
        val fullDownloads = downloads.filterKeys { it.endsWith("-full") }
        // fullDownloads is a separate map, so removing from downloads here is safe;
        // "linux-amd64-full" takes the place of "linux-amd64".
        for ((key, value) in fullDownloads) {
            downloads.remove(key)
            downloads[key.substringBeforeLast("-full")] = value
        }

        return downloads.toSortedMap()
    }

    /**
     * Returns BUNDLE_HOME if any zip entry name contains it anywhere, even under a top folder; any
     * other platform or archive type gives an empty prefix. use closes the zip.
     */
    override fun detectDirectoryLayoutPrefix(platform: String, release: String, bundleFile: File): String =
        if (platform.startsWith("macos-") && bundleFile.name.endsWith(".zip")) {
            ZipFile(bundleFile).use {
                if (it.entries().asSequence().any { it.name.contains(BUNDLE_HOME) }) BUNDLE_HOME else ""
            }
        } else ""

    /**
     * Replaces these tokens anywhere in the key, so "windows-x64-full" becomes
     * "windows-amd64-full".
     */
    private fun normalizeArchSuffix(archSuffix: String) =
        archSuffix.replace("-i586", "-x86").replace("-x64", "-amd64")

}

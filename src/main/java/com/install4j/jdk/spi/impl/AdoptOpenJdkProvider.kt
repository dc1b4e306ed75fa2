/*
 * Builds a tree of JDK releases from an AdoptOpenJDK-style REST API. Each major version becomes a
 * ReleaseGroup, and its JdkDownload children hold download URLs keyed by platform. The first
 * loadReleases call blocks on the IO dispatcher while it fetches the list of major versions and
 * then hands each version to fetchReleaseGroup through mapConcurrently. Versions with no assets
 * are dropped. Subclasses can override baseUrl and queryParams to run the same parsing against
 * another endpoint.
 */
package com.install4j.jdk.spi.impl

import com.install4j.runtime.installer.helper.content.HttpConnection
import com.install4j.runtime.installer.helper.content.TextRequestHandler
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * Provider for AdoptOpenJDK releases.
 */
open class AdoptOpenJdkProvider : BaseJdkProvider() {

    override fun getId(): String = ADOPT_OPENJDK_NAME

    /**
     * Computed once, on first access; later loadReleases calls return the same list without any
     * network traffic.
     */
    private val jdkNodes: List<JdkNode> by lazy {
        runBlocking(Dispatchers.IO) {
            val majorVersions = fetchMajorVersions()
            mapConcurrently(majorVersions, ::fetchReleaseGroup).filterNotNull()
        }
    }

    override fun loadReleases(): List<JdkNode> = jdkNodes

    protected open val baseUrl: String
        get() = "https://api.adoptopenjdk.net/v3"
    protected open val queryParams: String
        get() = "vendor=adoptopenjdk&jvm_impl=hotspot"

    private fun fetchMajorVersions(): List<Int> {
        val versionText = fetchText("$baseUrl/info/available_releases")
        // Sorted newest first, so [8, 17, 11] becomes [17, 11, 8].
        return JSONObject(versionText.text).getJSONArray("available_releases").map { it as Int }.sortedDescending()
    }

    // Up to three attempts when a request fails with a FileNotFoundException.
    override fun fetchText(url: String, configure: ((HttpConnection) -> Unit)?): TextRequestHandler.TextResponse {
        repeat(3) { retries ->
            try {
                return super.fetchText(url, configure)
            } catch (ex: FileNotFoundException) {
                // On the third failure (index 2) the last exception is rethrown; after earlier
                // failures the loop waits 200 ms and tries again.
                if (retries == 2) throw ex
                Thread.sleep(200)
            }
        }
        // Reached only if the loop finishes without returning or throwing, which also gives the
        // function a final expression.
        throw RuntimeException("could not get $url")
    }

    private fun fetchReleaseGroup(majorVersion: Int): ReleaseGroup? {
        val releaseGroup = ReleaseGroup(majorVersion.toString())
        val versionExistsMap = mutableMapOf<String, JdkDownload>()
        // Reads up to 100 pages of 20 entries. A FileNotFoundException ends the paging: on page 0
        // the version yields null, and on later pages the group built so far is returned.
        repeat(100) { page ->
            val releaseGroupText = try {
                fetchText("$baseUrl/assets/feature_releases/$majorVersion/ga?project=jdk&$queryParams&page=$page&page_size=20")
            } catch (e: FileNotFoundException) {
                return if (page == 0) null else releaseGroup
            }
            try {
                JSONArray(releaseGroupText.text).filterIsInstance<JSONObject>().forEach { jsonObject ->
                    val releaseName = jsonObject.getString("release_name")
                    val downloads = parseBinaries(jsonObject.getJSONArray("binaries"))
                    if (downloads.isNotEmpty()) {
                        val id = "${releaseGroup.displayName}/${releaseName}"
                        // A release name seen on several pages maps to one JdkDownload, keyed
                        // "majorVersion/releaseName", so its platform URLs merge.
                        val download = versionExistsMap.getOrPut(id) {
                            JdkDownload(releaseName, emptyMap(), id).also { releaseGroup.addChild(it) }
                        }
                        downloads.forEach { (platformId, downloadUrl) ->
                            download.putDownloadUrl(platformId, downloadUrl)
                        }
                    }
                }
            } catch (ex: Exception) {
                // Prints the version and the raw response before rethrowing, to show which payload
                // failed to parse.
                println("major version $majorVersion")
                println(releaseGroupText.text)
                throw ex
            }
        }
        return releaseGroup
    }

    private fun parseBinaries(binaries: JSONArray): Map<String, String> {
        // Keeps only jdk images not marked as large heap. Keys combine the mapped OS and
        // architecture, so "mac" with "x64" becomes "macos-amd64". For duplicate keys, associate
        // keeps the last entry.
        return binaries.filterIsInstance<JSONObject>()
            .filter { it.getString("image_type") == "jdk" && it.optString("heap_size") != "large" }.associate {
                "${it.getString("os").mapOs()}-${it.getString("architecture").mapArch()}" to
                        it.getJSONObject("package").getString("link")
            }
    }

    private fun String.mapOs(): String = when (this) {
        "mac" -> "macos"
        else -> this
    }

    private fun String.mapArch(): String = when (this) {
        "x32" -> "x86"
        "x64" -> "amd64"
        else -> this
    }

    companion object {
        const val ADOPT_OPENJDK_NAME = "AdoptOpenJDK"
    }
}

package com.install4j.jdk.spi.impl

import com.install4j.runtime.installer.helper.content.TextRequestHandler
import java.io.FileNotFoundException
import java.net.URLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * Provider for AdoptOpenJDK releases.
 */
class AdoptOpenJdkProvider : AbstractJdkProvider() {

    override val id: String
        get() = PROVIDER_ID

    private val releases: List<BaseNode> by lazy {
        // Runs on the IO dispatcher so the per-version requests started with async run in
        // parallel; the lazy value blocks until all have finished.
        runBlocking(Dispatchers.IO) {
            getAvailableReleases().map { major ->
                async {
                    getFeatureReleases(major)
                }
            }.mapNotNull {
                // Awaiting in list order keeps the newest-first order of majors, and mapNotNull
                // drops majors that returned null.
                it.await()
            }
        }
    }


    override fun buildNodes(): List<BaseNode> = releases

    companion object {
        const val PROVIDER_ID = "AdoptOpenJDK"

        private const val BASE_URL = "https://api.adoptopenjdk.net/v3"
    }

    private fun getAvailableReleases(): List<Int> {
        val response = requestText("$BASE_URL/info/available_releases")
        val jsonArray = JSONObject(response.text).getJSONArray("available_releases")
        // Newest major first. Each entry must be an Int, or the cast throws.
        return jsonArray.map { it as Int }.sortedDescending()
    }

    private fun getFeatureReleases(majorVersion: Int): CategoryNode? {
        val directory = "openjdk$majorVersion"
        val response = try {
            // A page size of 10000 is meant to return every GA release of this major on page 0.
            requestText("$BASE_URL/assets/feature_releases/$majorVersion/ga?project=jdk&vendor=adoptopenjdk&page=0&page_size=10000")
        } catch (e: FileNotFoundException) {
            // no releases are available for this major version
            return null
        }

        val categoryNode = CategoryNode(directory)

        try {
            val jdks = JSONArray(response.text)
            jdks.forEach { jdkInfo ->
                if (jdkInfo is JSONObject) {
                    val version = jdkInfo.getString("release_name")
                    val binaries = jdkInfo.getJSONArray("binaries")
                    val downloadUrls = binaries.binaryLinks()
                    // Releases without any "jdk" image are left out.
                    if (downloadUrls.isNotEmpty()) {
                        categoryNode.addChild(ReleaseNode(version, downloadUrls, "$directory/$version"))
                    }
                }
            }
        } catch (e: Exception) {
            println("major version $majorVersion")
            println(response.text)
            throw e
        }

        return categoryNode
    }

    private fun JSONArray.binaryLinks() =
        filterIsInstance<JSONObject>()
            .filter { it.getString("image_type") == "jdk" }
            .associate {
                val os = mapOs(it.getString("os"))
                val arch = mapArch(it.getString("architecture"))
                // For example "mac" and "x64" give the key "macos-amd64". If two binaries share a
                // key, the later link wins.
                val key = "$os-$arch"

                key to it
                    .getJSONObject("package")
                    .getString("link")
            }

    private fun mapOs(os: String): String =
        if (os == "mac") "macos" else os

    private fun mapArch(arch: String): String =
        when (arch) {
            "x32" -> "x86"
            "x64" -> "amd64"
            else -> arch
        }

    override fun requestText(url: String, requestProperties: ((URLConnection) -> Unit)?): TextRequestHandler.TextResponse {
        val retries = 3
        // Only FileNotFoundException is retried, with three attempts 200 ms apart. The last one is
        // rethrown, so getFeatureReleases still returns null for that major.
        for (i in 0 until retries) {
            try {
                return super.requestText(url, requestProperties)
            } catch (e: FileNotFoundException) {
                if (i == retries - 1) {
                    throw e
                }
                Thread.sleep(200)
            }
        }
        // Reached only if retries is zero, because the loop otherwise returns or rethrows.
        throw RuntimeException("could not get $url")
    }
}

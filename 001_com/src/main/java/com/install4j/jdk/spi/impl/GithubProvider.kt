package com.install4j.jdk.spi.impl

import com.install4j.runtime.installer.helper.content.TextRequestHandler
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Base class for JDK providers offering downloads on GitHub.
 */
abstract class GithubProvider : AbstractJdkProvider() {
    /**
     * Read once per provider. If it is null, requests go out without an Authorization header.
     */
    private val githubToken: String? = System.getProperty("install4j.githubToken")

    /**
     * The releases loaded from GitHub.
     */
    private val releases: List<BaseNode> by lazy {
        mutableListOf<BaseNode>().apply {
            // Population runs while holding the provider's lock. Its Boolean result is not kept.
            synchronized(this@GithubProvider) {
                populateReleases(this)
            }
        }
    }

    /**
     * Populates the list of releases.
     */
    protected abstract fun populateReleases(releaseNodes: MutableList<BaseNode>): Boolean

    override fun buildNodes(): List<BaseNode> = releases

    /**
     * Fetches and processes paginated data from the GitHub API, with cache support.
     *
     * @param baseUrl The initial API URL to start fetching from.
     * @param cacheName The cache file prefix (used to name your cache file).
     * @param processor Called once per page with the list of parsed JSONObjects for that page.
     *
     */
    protected fun fetchCachedPages(
        baseUrl: String,
        cacheName: String,
        processor: (List<JSONObject>) -> Unit
    ): Boolean {
        val rawPages = mutableListOf<String>()
        var etag: String? = null
        val cache = cacheFile()

        val cachedPage = cache?.let { PageCacheFile.loadPages(cacheName, it) }
        var nextUrl: String? = baseUrl

        // The cached ETag goes only on the first request. It is cleared once a page succeeds, so
        // later pages are always fetched fresh.
        var requestEtag: String? = cachedPage?.first

        while (nextUrl != null) {
            val response = fetchPage(nextUrl, requestEtag)

            when {
                // A 304 can only answer that first request. The cached pages are replayed, and
                // etag stays null, so the cache is not rewritten.
                response.responseCode == 304 && cachedPage != null -> {
                    cachedPage.second.forEach { processor(it.parseJsonObjects()) }
                    nextUrl = null
                }

                response.isSuccess -> {
                    if (etag == null) {
                        // Only the first page's ETag is kept, because it is what gets sent against
                        // baseUrl next time.
                        etag = response.headerFields["ETag"]?.firstOrNull()
                    }
                    // Raw bodies are collected so the cache can be written only after every page
                    // has succeeded.
                    rawPages += response.text
                    processor(response.text.parseJsonObjects())
                    nextUrl = PageLinks(response).next
                    requestEtag = null
                }

                // A 403 with zero remaining means the rate limit was hit. The reset header is in
                // epoch seconds and is shown in local time. A missing or non-numeric value falls
                // back to "in one hour".
                response.responseCode == 403 && response.headerFields["X-RateLimit-Remaining"]?.firstOrNull() == "0" -> {
                    val waitTime = try {
                        val resetEpoch = response.headerFields["X-RateLimit-Reset"]?.firstOrNull()?.toLong()
                        resetEpoch?.let {
                            val resetTime = Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault()).toLocalTime()
                            "at $resetTime"
                        } ?: "in one hour"
                    } catch (e: NumberFormatException) {
                        "in one hour"
                    }
                    val tokenHint =
                        if (githubToken == null) " or add -Dinstall4j.githubToken=OAUTH-TOKEN to ${vmOptionsFileName()}"
                        else ""
                    throw IOException("GitHub API limit exceeded for your public IP address. Try again $waitTime after restarting install4j$tokenHint.")
                }

                else -> return false
            }
        }

        // Any other status returns false before this point, so a partial walk never replaces the
        // cache. Earlier pages may already have reached the processor.
        if (etag != null && cache != null) {
            PageCacheFile.savePages(cacheName, cache, etag, rawPages)
        }

        return true
    }

    /**
     * Fetches a single page from a URL with optional ETag-based caching.
     *
     * @param url The full API URL to fetch.
     * @param cachedEtag An optional ETag value to allow conditional requests with `If-None-Match`.
     * @return A [TextResponse] returned by the request handler.
     */
    private fun fetchPage(url: String, cachedEtag: String?): TextRequestHandler.TextResponse {
        return requestText(url) { conn ->
            conn.setRequestProperty("Accept", "application/vnd.github.v3+json")
            conn.setRequestProperty("User-Agent", "install4j")
            githubToken?.let { conn.setRequestProperty("Authorization", "token $it") }
            cachedEtag?.let { conn.setRequestProperty("If-None-Match", it) }
        }
    }

    /**
     * Converts a JSON array string into a list of JSONObjects.
     */
    private fun String?.parseJsonObjects(): List<JSONObject> =
        if (this == null) emptyList() else JSONArray(this).filterIsInstance<JSONObject>()

    /**
     * Ensures that HTTP error messages are read.
     */
    override fun configureHandler(requestHandler: TextRequestHandler) {
        requestHandler.setReadErrors(true)
    }
}

/*
 * Provides a base for providers that read release lists from the GitHub REST API page by page.
 * Subclasses fill collectNodes, which loadReleases runs once and then caches. fetchReleasePages
 * follows the pagination links and passes each page's objects to a callback. It sends a stored
 * ETag so that a 304 reply replays pages saved by an earlier run, and it saves fresh pages
 * afterwards. A rate-limit reply becomes an IOException that names a retry time.
 */
package com.install4j.jdk.spi.impl

import com.install4j.runtime.installer.helper.content.TextRequestHandler
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.time.Instant
import java.time.ZoneId

/**
 * Base class for JDK providers offering downloads on GitHub.
 */
abstract class GithubProvider: BaseJdkProvider() {

    /**
     * When set, the token is sent as an Authorization header and the rate-limit message no longer
     * suggests adding one.
     */
    private val githubToken: String? = System.getProperty("install4j.githubToken")
    /**
     * collectNodes' boolean is ignored, so a partial list is cached too. If collectNodes throws,
     * nothing is cached and the next access runs it again.
     */
    private val cachedNodes: List<JdkNode> by lazy {
        val list = mutableListOf<JdkNode>()
        synchronized(this) {
            collectNodes(list)
        }

        list
    }

    override fun loadReleases(): List<JdkNode> = cachedNodes

    protected abstract fun collectNodes(nodes: MutableList<JdkNode>): Boolean

    /**
     * Returns false on any other unsuccessful response. Pages processed before that point have
     * already reached releaseProcessor, and nothing is written to the cache.
     */
    protected fun fetchReleasePages(baseUrl: String,
                                    repoName: String,
                                    releaseProcessor: (List<JSONObject>) -> Unit): Boolean {
        val responses = mutableListOf<String>()
        val cacheDir = getResponsesDir()
        // ETag and page bodies cached by an earlier run
        val initialResponse = cacheDir?.let { readPages(repoName, it) }
        var etag = initialResponse?.first

        var newEtag: String? = null
        var url: String? = baseUrl
        while (url != null) {

            val textResponse = requestText(url, etag)
            // Only the first request carries the ETag, because etag is cleared after the first
            // success, so a 304 can only answer page one.
            if (textResponse.responseCode == 304 && initialResponse != null) {
                // not modified, replay the cached pages
                for (response in initialResponse.second) {
                    releaseProcessor(toJsonArrays(response))
                }
                url = null
            } else if (textResponse.isSuccess) {
                // Only the first page's ETag is kept, since that is the request it will be matched
                // against next time.
                if (newEtag == null) {
                    newEtag = textResponse.headerFields["ETag"]?.firstOrNull()
                }
                responses.add(textResponse.text)
                releaseProcessor(toJsonArrays(textResponse.text))
                etag = null
                // next is null on the last page, which ends the loop.
                url = PageLinkParser(textResponse).next
            } else if (textResponse.responseCode == 403 && textResponse.headerFields["X-RateLimit-Remaining"]?.firstOrNull() == "0") {
                var retryWhen = "in one hour"
                try {
                    textResponse.headerFields["X-RateLimit-Reset"]?.firstOrNull()?.let { s ->
                        s.toLong().let {
                            // The header holds epoch seconds, shown as a time of day in the system
                            // zone.
                            retryWhen = "at ${Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault()).toLocalTime()}"
                        }
                    }
                } catch (e: NumberFormatException) {
                    // keep the default retry time
                }
                // vmOptionsFileName comes from the base class.
                val tokenMessage = if (githubToken == null) " or add -Dinstall4j.githubToken=OAUTH-TOKEN to ${vmOptionsFileName}" else ""
                throw IOException("GitHub API limit exceeded for your public IP address. Try again $retryWhen after restarting install4j$tokenMessage.")
            } else {
                return false
            }
        }

        // Pages are saved only when every page succeeded and the server sent an ETag. A 304 replay
        // leaves newEtag null, so the existing cache is not rewritten.
        if (newEtag != null && cacheDir != null) {
            writePages(repoName, cacheDir, newEtag, responses)
        }

        return true
    }

    private fun toJsonArrays(responseBody: String?): List<JSONObject> {
        // A null body yields no objects, and array entries that aren't objects are dropped.
        if (responseBody == null) return emptyList()
        val jsonArray = JSONArray(responseBody)
        return jsonArray.filterIsInstance<JSONObject>()
    }

    private fun requestText(url: String, etag: String?): TextRequestHandler.TextResponse {
        return fetchText(url) { connection ->
            connection.setRequestProperty("Accept", "application/vnd.github.v3+json")
            connection.setRequestProperty("User-Agent", "install4j")
            if (githubToken != null) {
                connection.setRequestProperty("Authorization", "token $githubToken")
            }
            if (etag != null) {
                // Asks the server for a 304 if the first page still matches the cached ETag.
                connection.setRequestProperty("If-None-Match", etag)
            }
        }
    }

    override fun configureHandler(requestHandler: TextRequestHandler) {
        requestHandler.setReadErrors(true)
    }

}

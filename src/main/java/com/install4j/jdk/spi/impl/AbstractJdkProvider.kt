/*
 * Serves as a base for JDK providers: subclasses build a tree of category and release nodes, and
 * this class lists releases, finds one by config key, and fetches text over HTTP. configure must
 * run before getResponsesDir can return a directory. mapInParallel runs suspend transforms
 * concurrently.
 */
package com.install4j.jdk.spi.impl

import com.install4j.jdk.spi.JdkCategoryNode
import com.install4j.jdk.spi.JdkNode
import com.install4j.jdk.spi.JdkProvider
import com.install4j.jdk.spi.JdkReleaseNode
import com.install4j.runtime.installer.helper.content.HttpConnection
import com.install4j.runtime.installer.helper.content.TextRequestHandler
import com.install4j.runtime.installer.helper.content.TextRequestHandler.TextResponse
import java.awt.GraphicsEnvironment
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

abstract class AbstractJdkProvider : JdkProvider {
    protected var vmOptionsFile = "install4j.vmoptions"

    private var jreDirectory: File? = null

    /**
     * Each thread lazily gets its own handler, built with retryCount and then passed to
     * configureRequestHandler.
     */
    private val textRequestHandler: ThreadLocal<TextRequestHandler> = ThreadLocal.withInitial {
        TextRequestHandler(retryCount()).also { configureRequestHandler(it) }
    }

    protected abstract fun buildNodes(): MutableList<BaseNode>
    open fun getNodes(): MutableList<BaseNode> = buildNodes()

    override fun getReleases(): Collection<JdkNode> {
        return getNodes()
    }

    fun configure(vmOptionsFile: String, jreDirectory: File) {
        this.vmOptionsFile = vmOptionsFile
        this.jreDirectory = jreDirectory
    }

    /**
     * Drops the first path segment, so "jdk-17/bin/java" becomes "bin/java"; a path with no "/"
     * becomes an empty File.
     */
    override fun removeArchivePrefix(relativeFile: File, release: String, platform: String): File {
        return File(relativeFile.invariantSeparatorsPath.substringAfter("/", ""))
    }

    /**
     * Uses buildNodes directly, so an override of getNodes does not affect this lookup.
     */
    override fun getByConfigKey(configKey: String): JdkReleaseNode? {
        return findReleaseByConfigKey(buildNodes(), configKey)
    }

    protected fun getResponsesDir(): File? {
        // Stays null until configure has set a JRE directory.
        return jreDirectory?.resolve(ResponseDirConstants.RESPONSES_DIR)
    }

    /**
     * Searches depth first and returns the first release whose configKey matches, descending into
     * category children.
     */
    private fun findReleaseByConfigKey(nodes: Collection<JdkNode>, configKey: String): JdkReleaseNode? {
        for (node in nodes) {
            if (node is JdkReleaseNode && node.configKey == configKey) {
                return node
            }
            if (node is JdkCategoryNode) {
                findReleaseByConfigKey(node.children, configKey)?.let { return it }
            }
        }
        return null
    }

    protected open fun getTextResponse(url: String, prepareConnection: ((HttpConnection) -> Unit)? = null): TextResponse {
        return textRequestHandler.get().connect(url) { connection ->
            prepareConnection?.invoke(connection)
        }.textResponse
    }

    // headless runs get more attempts per request
    private fun retryCount(): Int = if (GraphicsEnvironment.isHeadless()) 3 else 1

    protected open fun configureRequestHandler(requestHandler: TextRequestHandler) {
    }

    /**
     * Results keep input order; if any transform throws, awaitAll rethrows and coroutineScope
     * cancels the rest.
     */
    protected suspend fun <T, U> mapInParallel(items: Iterable<T>, transform: suspend (T) -> U): List<U> = coroutineScope {
        items.map { async { transform(it) } }.awaitAll()
    }
}

/*
 * Supplies JDK release trees for a provider: subclasses build the tree in loadReleases, and every
 * lookup here reloads it and walks it depth-first by config key, category key or platform.
 * configure must be called before getResponsesDir can return a directory. Web-backed subclasses
 * can call loadWebReleases to fetch an XML release list over HTTP with fetchText and parse it into
 * ReleaseGroup nodes, each holding MappedRelease children in descending order. They can then fold
 * in previously known groups with mergeReleases. mapConcurrently lets subclasses run suspend work
 * in parallel.
 */
package com.install4j.jdk.spi.impl

import com.install4j.jdk.spi.CommonPlatforms
import com.install4j.jdk.spi.JdkCategoryNode
import com.install4j.jdk.spi.JdkNode
import com.install4j.jdk.spi.JdkProvider
import com.install4j.jdk.spi.JdkReleaseNode
import com.install4j.jdk.spi.impl.JdkNode as BaseJdkNode
import com.install4j.runtime.installer.helper.content.HttpConnection
import com.install4j.runtime.installer.helper.content.HttpRequestHandler
import com.install4j.runtime.installer.helper.content.TextRequestHandler
import java.awt.GraphicsEnvironment
import java.io.File
import java.io.FileNotFoundException
import java.io.StringReader
import java.util.TreeSet
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.jdom2.input.SAXBuilder
import org.xml.sax.InputSource

abstract class BaseJdkProvider : JdkProvider {
    /**
     * Default file name, which configure replaces.
     */
    protected var vmOptionsFileName: String = "install4j.vmoptions"
    /**
     * Stays null until configure runs, so getResponsesDir returns null before that.
     */
    private var jreDirectory: File? = null

    protected abstract fun loadReleases(): List<BaseJdkNode>

    /**
     * Default simply delegates to loadReleases, so each call rebuilds the list unless a subclass
     * overrides this.
     */
    open fun getReleaseList(): List<BaseJdkNode> {
        return loadReleases()
    }

    override fun getReleases(): Collection<JdkNode> = getReleaseList()

    fun configure(vmOptionsFile: String, jreDirectory: File) {
        this.vmOptionsFileName = vmOptionsFile
        this.jreDirectory = jreDirectory
    }

    /**
     * Drops the first path segment, using "/" even on Windows paths. Example: "jdk-17/bin/java"
     * becomes "bin/java", and a path with no "/" at all becomes an empty path.
     */
    override fun removeArchivePrefix(relativeFile: File, release: String, platform: String): File =
        File(relativeFile.invariantSeparatorsPath.substringAfter("/", ""))

    /**
     * The lookups call loadReleases directly, not getReleaseList, so an override of getReleaseList
     * does not affect them.
     */
    override fun getByConfigKey(configKey: String): JdkReleaseNode? = findByConfigKey(loadReleases(), configKey)

    override fun getLatestByCategoryKey(categoryKey: String, platform: String): JdkReleaseNode? =
        findByCategoryAndPlatform(loadReleases(), categoryKey, platform)

    override fun getPlatformsByCategoryKey(categoryKey: String): List<String>? =
        getPlatformsForCategory(loadReleases(), categoryKey)

    protected fun getResponsesDir(): File? = jreDirectory?.resolve("responses")

    /**
     * Pre-order depth-first search, so the first matching release in tree order wins, even if it
     * sits deep inside an earlier category.
     */
    private fun findByConfigKey(nodes: Collection<JdkNode>, configKey: String): JdkReleaseNode? {
        nodes.forEach { node ->
            if (node is JdkReleaseNode && node.configKey == configKey) return node
            if (node is JdkCategoryNode) {
                findByConfigKey(node.children, configKey)?.let { return it }
            }
        }
        return null
    }

    private fun findByCategoryAndPlatform(nodes: Collection<JdkNode>, categoryKey: String, platform: String): JdkReleaseNode? {
        nodes.forEach { node ->
            if (node is JdkCategoryNode) {
                // The first category with this key decides the result. If it has no release for
                // the platform, null is returned and later categories with the same key are never
                // searched.
                if (node.categoryKey == categoryKey) return findByPlatform(node.children, platform)
                findByCategoryAndPlatform(node.children, categoryKey, platform)?.let { return it }
            }
        }
        return null
    }

    private fun findByPlatform(nodes: Collection<JdkNode>, platform: String): JdkReleaseNode? {
        nodes.forEach { node ->
            if (node is JdkReleaseNode && supportsPlatform(node, platform)) return node
            if (node is JdkCategoryNode) {
                findByPlatform(node.children, platform)?.let { return it }
            }
        }
        return null
    }

    // A universal macOS build is available when both the Intel and the ARM builds are present
    private fun supportsPlatform(node: JdkReleaseNode, platform: String): Boolean {
        val supportedPlatforms = node.platforms
        // && binds tighter than ||, so the universal case needs both architectures. Example:
        // platforms {MACOS_AMD64, MACOS_AARCH64} queried with MACOS_UNIVERSAL gives true, while
        // {MACOS_AMD64} alone gives false.
        return supportedPlatforms.contains(platform) || platform == CommonPlatforms.MACOS_UNIVERSAL &&
                supportedPlatforms.contains(CommonPlatforms.MACOS_AMD64) &&
                supportedPlatforms.contains(CommonPlatforms.MACOS_AARCH64)
    }

    private fun getPlatformsForCategory(nodes: Collection<JdkNode>, categoryKey: String): List<String>? {
        nodes.forEach { node ->
            if (node is JdkCategoryNode) {
                if (node.categoryKey == categoryKey) {
                    // TreeSet removes duplicates and sorts the names, so a matching category
                    // without releases yields an empty list; null means that no category matched.
                    val platforms = TreeSet<String>()
                    collectPlatforms(node.children, platforms)
                    return platforms.toList()
                }
                getPlatformsForCategory(node.children, categoryKey)?.let { return it }
            }
        }
        return null
    }

    private fun collectPlatforms(nodes: Collection<JdkNode>, result: MutableSet<String>) {
        nodes.forEach { node ->
            when (node) {
                is JdkReleaseNode -> result += node.platforms
                is JdkCategoryNode -> collectPlatforms(node.children, result)
            }
        }
    }

    protected open fun fetchText(url: String, connectionCustomizer: ((HttpConnection) -> Unit)? = null): TextRequestHandler.TextResponse {
        // use closes the handler when the block exits, including through the return below.
        TextRequestHandler(connectAttempts).use { requestHandler ->
            configureHandler(requestHandler)
            val connection = requestHandler.connect(url, object : HttpRequestHandler.ConnectionPreparer {
                override fun prepare(connection: HttpConnection) {
                    connectionCustomizer?.invoke(connection)
                }
            })
            return connection.textResponse
        }
    }

    /**
     * Headless sessions get three connection attempts, and all others get one.
     */
    private val connectAttempts: Int
        get() = if (GraphicsEnvironment.isHeadless()) 3 else 1

    protected open fun configureHandler(requestHandler: TextRequestHandler) {}

    /**
     * coroutineScope waits for every child. If one child fails, the others are cancelled and the
     * exception propagates. awaitAll returns results in input order.
     */
    protected suspend fun <T, U> mapConcurrently(items: Iterable<T>, function: suspend (T) -> U): List<U> = coroutineScope {
        items.map { async { function(it) } }.awaitAll()
    }

    protected fun loadWebReleases(webProviderId: String): List<BaseJdkNode> {
        val url = "https://downloads.example/jreprovider/$webProviderId.xml"
        // Only FileNotFoundException becomes an empty list; any other failure while fetching
        // propagates to the caller.
        val response = try {
            fetchText(url)
        } catch (e: FileNotFoundException) {
            return emptyList()
        }
        val xml = response.text
        // An unsuccessful response or a missing body both yield an empty list instead of an error.
        return if (response.isSuccess && xml != null) {
            val result = mutableListOf<BaseJdkNode>()
            val saxBuilder = SAXBuilder()
            // The downloaded document must not pull in external entities or DTDs
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false)
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            // Only direct "major" children of the root are read, and other elements are ignored.
            for (majorElement in saxBuilder.build(InputSource(StringReader(xml))).rootElement.children.filter { e -> e.name == "major" }) {
                val versionNode = ReleaseGroup(majorElement.getAttributeValue("description"))
                val mappedReleases = mutableListOf<MappedRelease>()
                for (releaseElement in majorElement.children.filter { e -> e.name == "release" }) {
                    val versionNumbers = releaseElement.children
                        .filter { e -> e.name == "versionNumber" }
                        .map { e -> e.getAttributeValue("value").toInt() }
                    val displayName = releaseElement.getAttributeValue("displayName")
                    // The second argument joins group and release names with "/", e.g. group "Java
                    // 17" and release "17.0.2" give "Java 17/17.0.2".
                    val mappedRelease = MappedRelease(displayName, "${versionNode.displayName}/$displayName", releaseElement.getAttributeValue("version"), versionNumbers)
                    for (downloadElement in releaseElement.children.filter { e -> e.name == "download" }) {
                        mappedRelease.addDownload(
                            downloadElement.getAttributeValue("platform"),
                            downloadElement.getAttributeValue("url"),
                            downloadElement.getAttributeValue("fileName")
                        )
                    }
                    mappedReleases.add(mappedRelease)
                }
                // reverseOrder uses MappedRelease's natural ordering, so the children end up in
                // descending order.
                versionNode.addChildren(mappedReleases.sortedWith(reverseOrder()))
                result.add(versionNode)
            }
            result
        } else emptyList()
    }

    protected fun mergeReleases(oldReleases: List<BaseJdkNode>, newReleases: List<BaseJdkNode>): List<BaseJdkNode> {
        // New releases keep their positions first, and old version groups missing from the new
        // list are appended after them. Old nodes that are not ReleaseGroup are dropped.
        val mergedReleases: MutableList<BaseJdkNode> = newReleases.toMutableList()
        oldReleases.forEach { node ->
            if (node is ReleaseGroup) {
                // Groups are matched by displayName. mergedReleases already holds old groups
                // appended earlier in this loop, so a second old group with the same name is
                // merged into that earlier one rather than added again.
                val newNode = mergedReleases.filterIsInstance<ReleaseGroup>().firstOrNull { it.displayName == node.displayName }
                if (newNode == null) {
                    mergedReleases.add(node)
                } else {
                    // Only children that are BaseJdkNode are carried over, added to the new group
                    // through addChildren.
                    newNode.addChildren(node.children.filterIsInstance<BaseJdkNode>())
                }
            }
        }
        return mergedReleases
    }
}

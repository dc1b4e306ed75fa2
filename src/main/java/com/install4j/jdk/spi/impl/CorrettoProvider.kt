/*
 * Builds a tree of Amazon Corretto JDK releases, grouped by major version, from GitHub release
 * listings. collectNodes first reads the "jdk" repository, where each release's major version
 * comes from its tag, then reads the 17, 11 and 8 repositories into the same map of groups keyed
 * by major version. A release joins its group only if its body links to an archive for at least
 * one supported platform. Each platform has its own regex for picking the archive file. Whatever
 * groups were filled are handed back even when a fetch fails, newest major version first.
 */
package com.install4j.jdk.spi.impl

import com.install4j.jdk.spi.CommonPlatforms
import org.json.JSONObject

class CorrettoProvider : GithubProvider() {
    companion object {
        /**
         * findArtifacts walks this list in order, so it also sets the order of downloads inside
         * each release.
         */
        private val supportedPlatforms = listOf(CommonPlatforms.WINDOWS_AMD64, CommonPlatforms.WINDOWS_X86, CommonPlatforms.LINUX_AMD64, CommonPlatforms.MACOS_AMD64, linuxAarch64Platform, alpineLinuxAmd64Platform)

        private const val linuxAarch64Platform = "linux-aarch64"
        private const val alpineLinuxAmd64Platform = "alpine-linux-amd64"
    }

    override fun getId(): String = "Corretto"

    override fun getDisplayName(): String = "Amazon Corretto"

    /**
     * Returns false as soon as the jdk, 11 or 8 fetch fails, while a failure for 17 is ignored.
     * The finally block still adds the groups collected so far on an early return or a thrown
     * exception, such as the rate-limit IOException.
     */
    override fun collectNodes(nodes: MutableList<JdkNode>): Boolean {
        val majorVersionToNodes = mutableMapOf<Int, ReleaseGroup>()

        try {

            if (!fetchJdkReleases(majorVersionToNodes)) {
                return false
            }

            // the result for 17 is not required for success
            fetchMajorReleases(17, majorVersionToNodes)

            if (!fetchMajorReleases(11, majorVersionToNodes)) {
                return false
            }

            if (!fetchMajorReleases(8, majorVersionToNodes)) {
                return false
            }

            return true
        } finally {
            // newest major version first
            nodes.addAll(majorVersionToNodes.toSortedMap().values.reversed())
        }
    }

    private fun fetchJdkReleases(majorVersionToNodes: MutableMap<Int, ReleaseGroup>): Boolean {
        return fetchReleasePages(releasesUrl("jdk"), repoName("jdk")) { objects ->
            for (obj in objects) {
                val fullTag = obj.getString("tag_name")
                // the major version is the leading number of the tag
                val majorStr = fullTag.substringBefore('.').substringBefore('-').substringBefore('_').substringBefore('+')
                // Tags whose leading part isn't a number are skipped; for example "11.0.13.8.1"
                // yields 11.
                val majorVersion = majorStr.toIntOrNull() ?: continue
                // Each major version gets one group, which every later release of that version
                // joins.
                val versionNode = majorVersionToNodes.computeIfAbsent(majorVersion) { createVersionNode(majorVersion) }
                addRelease(obj, fullTag, versionNode, majorVersion)
            }
        }
    }

    private fun fetchMajorReleases(majorVersion: Int, majorVersionToNodes: MutableMap<Int, ReleaseGroup>): Boolean {
        // If the jdk repository already made a group for this version, releases go into that
        // group; otherwise a fresh group is used and stored only after a successful fetch.
        val versionNode = majorVersionToNodes.getOrDefault(majorVersion, createVersionNode(majorVersion))
        if (!fetchReleasePages(releasesUrl(majorVersion.toString()), repoName(majorVersion.toString())) {
            for (obj in it) {
                val fullVersion = obj.getString("tag_name")
                addRelease(obj, fullVersion, versionNode, majorVersion)
            }
        }) {
            return false
        }
        // On failure this line is not reached, so a fresh group and the releases added to it are
        // dropped.
        majorVersionToNodes.putIfAbsent(majorVersion, versionNode)
        return true
    }

    private fun createVersionNode(majorVersion: Int): ReleaseGroup {
        return ReleaseGroup(majorVersion.toString())
    }

    /**
     * Returns regex fragments for the archive file name, tried in order. The Linux pattern uses a
     * negative lookahead to reject names containing "-alpine", so Alpine archives don't count as
     * LINUX_AMD64. Windows accepts two file-name forms.
     */
    private fun artifactPatterns(platform: String): List<String> {
        return when (platform) {
            CommonPlatforms.LINUX_AMD64 -> listOf("amazon-corretto-((?!-alpine).)*?-linux-x64.tar.gz")
            CommonPlatforms.MACOS_AMD64 -> listOf("amazon-corretto-.*?-macosx-x64.tar.gz")
            CommonPlatforms.WINDOWS_AMD64 -> listOf("amazon-corretto-.*?-windows-x64.zip", "amazon-corretto-.*?-windows-x64-jdk.zip")
            CommonPlatforms.WINDOWS_X86 -> listOf("amazon-corretto-.*?-windows-x86.zip", "amazon-corretto-.*?-windows-x86-jdk.zip")
            linuxAarch64Platform -> listOf("amazon-corretto-.*?-linux-aarch64.tar.gz")
            alpineLinuxAmd64Platform -> listOf("amazon-corretto-.*?-alpine-linux-x64.tar.gz")
            else -> listOf("amazon-corretto-.*?-$platform.tar.gz")
        }
    }

    /**
     * A release without any matching download is not added. The node path joins the group's
     * display name and the tag with a slash.
     */
    private fun addRelease(obj: JSONObject, fullVersion: String, versionNode: ReleaseGroup, majorVersion: Int) {
        findArtifacts(obj)
            .takeIf(List<CorrettoDownload>::isNotEmpty)
            ?.let { artifacts ->
                versionNode.addChild(CorrettoRelease(fullVersion, "${versionNode.displayName}/$fullVersion", fullVersion, majorVersion, artifacts))
            }
    }

    private fun findArtifacts(obj: JSONObject): List<CorrettoDownload> {
        val body = obj.getString("body")
        val artifactInfos = mutableListOf<CorrettoDownload>()

        // A body without this prefix yields an empty list, so addRelease skips the release.
        if (body.contains("https://corretto.aws/downloads/resources/")) {
            for (platform in supportedPlatforms) {
                // the first pattern with a matching download link in the release body wins
                val downloadUrl = artifactPatterns(platform).mapNotNull { pattern ->
                    val regEx = Regex.escape("https://corretto.aws/downloads/resources/") + ".*?/" + pattern
                    // The full regex is the escaped prefix, then a lazy path up to a slash, then
                    // the file pattern; find returns the first match in the body.
                    Regex(regEx).find(body)?.value
                }.firstOrNull()

                if (downloadUrl != null) {
                    // The file name is the text after the last slash, and the whole match is kept
                    // as the download URL.
                    artifactInfos.add(CorrettoDownload(platform, downloadUrl.substringAfterLast('/'), downloadUrl))
                }
            }
        }
        return artifactInfos
    }

    private fun releasesUrl(repo: String): String {
        // For example, "jdk" gives the corretto-jdk repository and "11" gives corretto-11.
        return "https://api.github.com/repos/corretto/corretto-$repo/releases"
    }

    private fun repoName(repo: String): String {
        // Used as the cache key for saved pages, e.g. "correttojdk" or "corretto11".
        return "corretto$repo"
    }
}

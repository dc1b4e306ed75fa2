/*
 * Builds the list of runtime releases by scraping a download index page for .tar.gz links and
 * parsing each file name into flavor, JDK version, OS, arch and build. Builds of one version on
 * different platforms share one build group, and those groups are then gathered under release
 * groups keyed by major version. The lazy value runs the scrape at most once and merges its
 * result, which is empty on any failure, with the releases from loadWebReleases.
 */
package com.install4j.jdk.spi.impl

import java.io.File

/**
 * Fetches the JDK info on the JetBrains Bintray JBR download page.
 */
class JbrJdkProvider : BaseJdkProvider() {

    companion object {
        const val ID = "JBR"
        const val JAVA8_PREFIX = "8u"
        const val BINTRAY_REPO = "intellij-jbr"
    }

    override fun getId(): String = ID

    override fun getDisplayName(): String = "JetBrains Runtime"

    /**
     * The first call to loadReleases does the network fetch, and every later call reuses that
     * value, even an empty one from a failed fetch.
     */
    private val lazyNodes = lazy {
        val nodesFromService = try {
            fetchReleases()
        } catch (ignored: Exception) {
            emptyList()
        }
        val builtinNodes = loadWebReleases("jetbrains")
        mergeReleases(nodesFromService, builtinNodes)
    }

    override fun loadReleases(): List<JdkNode> = lazyNodes.value


    private fun fetchReleases(): List<JdkNode> {
        val downloadPageResponse = fetchText("https://dl.bintray.com/jetbrains/$BINTRAY_REPO")
        val downloadPageText = downloadPageResponse.text
        // A non-success response or missing body yields no releases rather than an error.
        return if (downloadPageResponse.isSuccess && downloadPageText != null) {
            parseReleases(downloadPageText)
        } else {
            emptyList()
        }
    }

    /**
     * For Java 8 releases (keys start with "8/"), a path whose first element is not "jdk" is kept
     * whole; every other path goes through the base prefix removal.
     */
    override fun removeArchivePrefix(relativeFile: File, release: String, platform: String): File =
        if (release.startsWith("8/") && !relativeFile.startsWith("jdk")) relativeFile else super.removeArchivePrefix(relativeFile, release, platform)

    private fun parseReleases(html: String): List<JdkNode> {
        val groups = LinkedHashMap<String, JdkBuildGroup>()

        // The lazy .*? stops at the first ".tar.gz</a>", so each match is the link text of one
        // archive whose name starts with "jbr".
        val releaseNames = Regex(""">(jbr.*?)\.tar\.gz</a>""").findAll(html)
            .map { it.groupValues[1] }
            .toList()
        for (release in releaseNames) {
            // Names must split into exactly five dash-separated parts: flavor, version, OS, arch,
            // build. For example, "jbr-11_0_2-osx-x64-b1" gives version "11.0.2", platform
            // "macos-amd64", jetbrainsVersion "11.0.2-b1" and group key "11/11.0.2-b1".
            val platformAndArchStart = release.split("-")
            if (platformAndArchStart.size != 5) continue
            val flavorName = platformAndArchStart[0]
            val jdkVersion = platformAndArchStart[1].replace('_', '.')
            val jbrVersion = platformAndArchStart[4]
            if (jdkVersion.startsWith(JAVA8_PREFIX) && flavorName == "jbrx") {
                continue
            }

            val platform = "${normalizeOs(platformAndArchStart[2])}-${normalizeArch(platformAndArchStart[3])}"
            val url = "https://bintray.com/jetbrains/$BINTRAY_REPO/download_file?file_path=$release.tar.gz"
            val jetbrainsVersion = "$jdkVersion-$jbrVersion"
            // Sort key is the first 5 JDK parts, then the JBR parts. For
            // example, 11.0.2 with b1 gives 11, 0, 2, 1.
            val versionKey = parseVersionParts(jdkVersion).take(5) + parseVersionParts(jbrVersion)
            val groupKey = "${majorVersion(jdkVersion)}/$jetbrainsVersion"
            // The first platform seen for a group key creates the group, and later platforms only
            // add their URL to it.
            val group = groups.getOrPut(groupKey) { JbrBuildGroup(jetbrainsVersion, groupKey, jdkVersion, versionKey) }
            group.putDownloadUrl(platform, url)
        }

        // Release groups are keyed by the major version of each build group's version and keep the
        // order in which they were first seen on the page.
        val groupsByJetbrainVersion = LinkedHashMap<String, MutableList<JdkBuildGroup>>()
        for (group in groups.values) {
            val jetbrainsVersion = majorVersion(group.version)
            groupsByJetbrainVersion.getOrPut(jetbrainsVersion) { mutableListOf() }.add(group)
        }

        return groupsByJetbrainVersion.map { (jetbrainsVersion, groups) ->
            ReleaseGroup(jetbrainsVersion).apply {
                // Builds within a major version are sorted descending by JdkBuildGroup's own
                // ordering.
                addChildren(groups.sortedDescending())
            }
        }
    }

    /**
     * Parts that are not numbers count as 0, so "8u202" gives 8, 202.
     */
    private fun parseVersionParts(version: String): List<Int> =
        version.split(".", "-", "_", "+", "u")
            // build numbers carry a leading "b"
            .map { if (it.startsWith("b")) it.substring(1) else it }
            .map { it.toIntOrNull() ?: 0 }

    /**
     * "8u202" gives "8" and "11.0.2" gives "11"; a version with no dot is returned whole.
     */
    private fun majorVersion(version: String): String {
        return if (version.startsWith(JAVA8_PREFIX)) "8" else version.substringBefore(".")
    }

    private fun normalizeOs(os: String) =
        if (os == "osx") "macos" else os

    /**
     * Maps the arch tokens in file names to the arch names used in platform keys; unknown tokens
     * pass through unchanged.
     */
    private fun normalizeArch(arch: String) =
        when (arch) {
            "x64" -> "amd64"
            "i586" -> "x86"
            else -> arch
        }

}

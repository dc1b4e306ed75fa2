/*
 * Builds the list of IBM Semeru JDK releases from GitHub release listings, grouped by major
 * version. collectNodes probes major versions upward from 16, then fetches 11 and 8.
 * fetchMajorVersion pages through one repository's releases using the inherited fetchReleasePages
 * and hands each release to parseAssets. parseAssets keeps the JDK archive assets, derives a
 * platform string from each asset name and numeric version parts from the tag. The groups share
 * one map keyed by major version and are emitted newest first.
 */
package com.install4j.jdk.spi.impl

import org.json.JSONObject

class SemeruProvider : GithubProvider() {
    override fun collectNodes(nodes: MutableList<JdkNode>): Boolean {
        val majorVersionToNodes: MutableMap<Int, ReleaseGroup> = LinkedHashMap()
        // The first version for which fetchMajorVersion returns false ends the upward probe.
        var majorVersion = 16
        try {
            while (fetchMajorVersion(majorVersion, majorVersionToNodes)) {
                // Stops before the increment could overflow Int.
                if (majorVersion == Int.MAX_VALUE) {
                    break
                }
                majorVersion++
            }
            if (!fetchMajorVersion(11, majorVersionToNodes)) {
                return false
            }
            if (!fetchMajorVersion(8, majorVersionToNodes)) {
                return false
            }

            return true
        } finally {
            // Runs in finally, so groups fetched before a failure or exception are still added;
            // the descending sort gives an order such as 17, 16, 11, 8.
            nodes.addAll(majorVersionToNodes.toSortedMap().values.reversed())
        }
    }

    private fun fetchMajorVersion(majorVersion: Int, map: MutableMap<Int, ReleaseGroup>): Boolean {
        // The group is only stored by putIfAbsent below after a successful fetch, so a failed
        // version leaves no map entry.
        val releaseGroup = map.getOrDefault(majorVersion, createVersionGroup(majorVersion))
        val processReleases = { releases: List<JSONObject> ->
            for (release in releases) {
                try {
                    val tagName = release.getString("tag_name")
                    // The version starts at the tag's first digit, e.g.
                    // "jdk-17.0.2+8_openj9-0.30.0" gives "17.0.2+8_openj9-0.30.0"; a tag without
                    // digits makes substring throw, which the catch below handles.
                    val parsedVersion = tagName.substring(tagName.indexOfFirst { it.isDigit() })
                    parseAssets(release, parsedVersion, releaseGroup, majorVersion)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            Unit
        }
        if (!fetchReleasePages(buildReleasesUrl(majorVersion), buildArtifactName(majorVersion), processReleases)) {
            return false
        }
        map.putIfAbsent(majorVersion, releaseGroup)
        return true
    }

    private fun createVersionGroup(version: Int): ReleaseGroup {
        return ReleaseGroup(version.toString())
    }

    private fun toJdkArch(arch: String): String {
        return when (arch) {
            "x64" -> "amd64"
            else -> arch
        }
    }

    private fun toJdkOs(os: String): String {
        return when (os) {
            "mac" -> "macos"
            else -> os
        }
    }

    private fun parseAssets(
        release: JSONObject,
        parsedVersion: String,
        releaseGroup: ReleaseGroup,
        majorVersion: Int
    ) {
        val assetInfos = mutableListOf<SemeruDownload>()
        val assets = release.getJSONArray("assets")
        for (asset in assets) {
            if (asset !is JSONObject) {
                continue
            }
            val assetName = asset.getString("name")
            val isReleaseFile = listOf(".tar.gz", ".zip").any { assetName.endsWith(it) }
            if (!isReleaseFile) {
                continue
            }

            if (!assetName.contains("-jdk_") || !assetName.contains("-open-")) {
                continue
            }
            // For "ibm-semeru-open-jdk_x64_linux_17.0.2_8_openj9-0.30.0.tar.gz", jdkName starts
            // with "x64_linux_", which yields the platform "linux-amd64".
            val jdkName = assetName.substringAfter("-jdk_").removeSuffix(".tar.gz").removeSuffix(".zip")
            val arch = toJdkArch(jdkName.substringBefore("_"))
            val os = toJdkOs(jdkName.substringAfter("_").substringBefore("_"))
            val platform = "${os}-$arch"
            val url = asset.getString("browser_download_url")
            val assetInfo = SemeruDownload(platform, assetName, url)
            assetInfos.add(assetInfo)
        }
        // A release with no matching archive adds no child.
        if (assetInfos.isNotEmpty()) {
            val upStreamVersion = when {
                // "8u322-b06_openj9-0.30.0" becomes "8u322-b06", splits into 8, 322 and b06, and
                // yields [8, 322, 6]; fewer than three parts makes subList throw.
                parsedVersion.startsWith("8u") -> {
                    val versionElements =
                        parsedVersion.substringBefore("_openj9").split("u", "-", "_")
                            .map { it.removePrefix("b").toInt() }
                    versionElements.subList(0, 3)
                }

                else -> {
                    // "17.0.2+8_openj9-0.30.0" yields [17, 0, 2, 8]; without "+" the build number
                    // is left off.
                    val versionBeforeOpenj9 = parsedVersion.substringBefore("_openj9")
                    val build = versionBeforeOpenj9.substringAfter("+", "")
                    val versionElemens = versionBeforeOpenj9.substringBefore("+").split(".").map { it.toInt() }
                    versionElemens.take(3) + (if (build.isEmpty()) emptyList() else listOf(build.toInt()))
                }
            }
            releaseGroup.addChild(
                JdkRelease(
                    parsedVersion, "${releaseGroup.displayName}/$parsedVersion",
                    parsedVersion,
                    upStreamVersion, majorVersion, assetInfos
                )
            )
        }
    }

    private fun buildReleasesUrl(majorVersion: Int): String {
        return "https://api.github.com/repos/ibmruntimes/semeru${majorVersion}-binaries/releases"
    }

    private fun buildArtifactName(majorVersion: Int): String {
        return "semeru${majorVersion}"
    }

    override fun getId(): String = "Semeru"

    override fun getDisplayName(): String = "Semeru Runtime"
}

package com.install4j.jdk.spi.impl

import java.io.File

/**
 * Provider for JetBrains Runtime (JBR) distributions.
 */
class JbrJdkProvider : AbstractJdkProvider() {

    companion object {
        const val PROVIDER_ID = "JBR"
        const val JDK8_PREFIX = "8u"
        const val BINTRAY_REPO = "intellij-jbr"
    }

    override val id: String
        get() = PROVIDER_ID

    override val displayName: String
        get() = "JetBrains Runtime"

    /**
     * The parsed releases from the JBR repository.
     */
    private val releases: List<BaseNode> by lazy {
        // A failed or empty response gives an empty list, and lazy keeps that result. An exception
        // is not kept, so the next access retries.
        val response = requestText("https://dl.bintray.com/jetbrains/intellij-jbr")
        if (response.isSuccess && response.text != null) {
            parseReleases(response.text)
        } else {
            emptyList()
        }
    }

    override fun buildNodes(): List<BaseNode> = releases

    override fun removeArchivePrefix(
        relativeFile: File,
        release: String,
        platform: String
    ): File {
        // Kotlin's File.startsWith compares whole path components. So JDK 8 entries whose first
        // component is not "jdk" are kept unchanged.
        return if (release.startsWith(JDK8_PREFIX) && !relativeFile.startsWith("jdk")) {
            relativeFile
        } else super.removeArchivePrefix(relativeFile, release, platform)
    }

    /**
     * Parses the JBR release listing into a list of [CategoryNode]s.
     *
     * @param html The HTML content from the repository.
     * @return A list of releases grouped by major version.
     */
    private fun parseReleases(html: String): List<BaseNode> {
        val map = mutableMapOf<String, JdkVersion>()

        // The non-greedy match captures the file name without ".tar.gz", for example
        // "jbr-11_0_6-linux-x64-b1".
        val regex = Regex(">(jbr.*?)\\.tar\\.gz</a>")

        regex.findAll(html).map { it.groupValues[1] }.toList().forEach { match ->
            val parts = match.split("-")
            // Names that don't split into exactly five dash-separated parts are ignored.
            if (parts.size == 5) {
                val javaVariant = parts[0]
                val jdkVersion = parts[1].replace('_', '.')
                val platform = parts[2]
                val architecture = parts[3]
                val buildVersion = parts[4]

                if (jdkVersion.startsWith(JDK8_PREFIX) && javaVariant == "jbrx") {
                    // skip jbrx builds of JDK 8
                    return@forEach
                }

                val platformTriple = "${mapOs(platform)}-${mapArch(architecture)}"

                val downloadUrl =
                    "https://bintray.com/jetbrains/intellij-jbr/download_file?file_path=$match.tar.gz"

                // For example "11.0.6-b1". All platforms of the same build share one node.
                val version = "$jdkVersion-$buildVersion"

                val release = map.getOrPut(version) {
                    PlatformReleaseNode(
                        version,
                        version,
                        jdkVersion
                    )
                }

                release.putDownloadUrl(platformTriple, downloadUrl)
            }
        }

        // JDK 8 versions go under "8", and others under the text before the first dot. Categories
        // keep first-seen order, and versions are sorted newest first.
        return map.values
            .groupBy { jdkVersion ->
                if (jdkVersion.version.startsWith(JDK8_PREFIX)) "8"
                else jdkVersion.version.substringBefore(".")
            }
            .map { (majorVersion, jdkVersions) ->
                CategoryNode(majorVersion).apply {
                    addChildren(jdkVersions.sortedWith(reverseOrder()))
                }
            }
    }

    private fun mapOs(os: String): String =
        if (os == "osx") "macos" else os

    private fun mapArch(arch: String): String =
        when (arch) {
            "x64" -> "amd64"
            "i586" -> "x86"
            else -> arch
        }
}

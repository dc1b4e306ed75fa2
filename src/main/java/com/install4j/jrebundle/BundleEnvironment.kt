package com.install4j.jrebundle

import com.melmedor.config.ConfigBean
import com.install4j.jdk.JdkInfo
import com.install4j.jdk.ProgressReporter
import java.io.File

/**
 * What a [JreBundler] run needs from its caller (the bundle tool, the JRE bundle wizard or the
 * build): the JDK, the module entries, the output location and naming, and where results and
 * errors go.
 */
interface BundleEnvironment {
    val progressReporter: ProgressReporter

    /**
     * The JDK to bundle. A [com.install4j.jdk.LocalJdkInfo] is used from its directory; any other
     * source is resolved (and downloaded if needed) for [jdkPlatform]. Its provider and release
     * also name the JDK whose tools are used when the bundled JDK cannot run them.
     */
    val jdkInfo: JdkInfo

    /**
     * Tried when [jdkInfo] has no build for the platform.
     */
    val fallbackJdkInfo: JdkInfo?
        get() = null

    /**
     * Module sets, modules and JMOD entries that decide what jlink links.
     */
    val bundleEntries: List<ConfigBean>

    /**
     * Whether the JAR files of a pre-9 JRE are packed with Pack200.
     */
    val isPacked: Boolean

    /**
     * Version in the file name; null or empty uses the version of the JDK.
     */
    val bundleVersion: String?

    /**
     * Appended to the file name after an underscore; null or empty appends nothing.
     */
    val bundleId: String?

    /**
     * Null or empty uses the application's JRE directory.
     */
    val outputDirectory: File?

    /**
     * Platform the bundle is made for, e.g. "linux-amd64" or "macos-aarch64".
     */
    val jdkPlatform: String

    /**
     * Used in the file name when the platform of the JDK cannot be read.
     */
    val hostPlatform: String

    /**
     * Asked before an existing bundle file is overwritten.
     */
    fun canWrite(bundleFile: File): Boolean

    fun bundleCreated(bundleFile: File)

    fun writeFailed(e: Throwable, bundleFile: File)

    /**
     * The bundle cannot be made from these inputs; the message says why.
     */
    fun fatalError(message: String)

    /**
     * Canceled or failed before the bundle file was opened.
     */
    fun errorOccurred(e: Throwable)
}

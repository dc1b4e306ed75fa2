/*
 * Holds the inputs of one JDK bundle download as a BundleEnvironment and collects its outcome. The
 * getters return the constructor values. hostPlatform and jdkPlatform both report the target
 * platform, and bundleVersion and bundleId are always null. The callbacks bundleCreated,
 * writeFailed, fatalError and errorOccurred record the result in mutable fields, which the caller
 * then reads through getResultDir, isFailed, getException and getFailedMessage.
 */
package com.install4j.jdkdownload

import com.melmedor.config.ConfigBean
import com.install4j.jdk.ProgressReporter
import com.install4j.jdk.CompilerProgressListener
import com.install4j.jdk.JdkSourceConfig
import com.install4j.jrebundle.BundleEnvironment
import java.io.File

internal class JdkDownloadRequest(
    private val useCache: Boolean,
    private val cacheDirectory: File,
    private val jdkSourceConfig: JdkSourceConfig,
    private val fallbackJdkSourceConfig: JdkSourceConfig?,
    private val moduleElements: List<ConfigBean>,
    val progressInterface: CompilerProgressListener,
    private val targetPlatform: String
) : BundleEnvironment {
    /**
     * Stays null until bundleCreated runs, and no failure callback clears it.
     */
    var bundleFile: File? = null
    var throwable: Throwable? = null
    /**
     * Each of the three failure callbacks sets this and nothing resets it, so a single failure
     * marks the whole request as failed.
     */
    var failed: Boolean = false
    var message: String? = null

    override val bundleVersion: String?
        get() = null
    override val bundleId: String?
        get() = null
    override val hostPlatform: String
        get() = getTargetPlatform()

    /**
     * The request's flag: whether the JARs of a pre-9 JRE are packed with Pack200.
     */
    override val isPacked: Boolean get() {
        return useCache
    }

    override val outputDirectory: File? get() {
        return cacheDirectory
    }

    override val jdkInfo: JdkSourceConfig get() {
        return jdkSourceConfig
    }

    override val fallbackJdkInfo: JdkSourceConfig? get() {
        return fallbackJdkSourceConfig
    }

    override val bundleEntries: List<ConfigBean> get() {
        return moduleElements
    }

    fun getTargetPlatform(): String {
        return targetPlatform
    }

    override val progressReporter: ProgressReporter get() {
        return progressInterface
    }

    /**
     * Accepts every target file, so no bundle write is refused here.
     */
    override fun canWrite(bundleFile: File): Boolean {
        return true
    }

    override fun bundleCreated(bundleFile: File) {
       this.bundleFile = bundleFile
    }

    override fun writeFailed(t: Throwable, bundleFile: File) {
              this.throwable = t
        failed = true
    }

    /**
     * Stores the message but leaves throwable unchanged, so getException can be null after a fatal
     * error.
     */
    override fun fatalError(message: String) {
        this.message=message;
        failed = true;
    }

    override fun errorOccurred(t: Throwable) {
        this.throwable = t
        failed = true
    }

    override val jdkPlatform: String
        get() = targetPlatform

    /**
     * The bundle file, once it was created, under the names the build of a media file reads the
     * outcome with.
     */
    fun getResultDir(): File? = bundleFile

    fun isFailed(): Boolean = failed

    fun getException(): Throwable? = throwable

    fun getFailedMessage(): String? = message
}

package com.install4j.jdkdownload

import com.melmedor.config.ConfigItem
import com.install4j.jdk.CancelableProgress
import com.install4j.jdk.CompilerMessageBridge
import com.install4j.jdk.JdkSourceConfig
import com.install4j.jrebundle.BundleEnvironment
import java.io.File

/**
 * Records the outcome of a JDK download so the caller can read bundleFile, throwable, failed and
 * message afterwards.
 */
internal class JdkDownloadRequest(
    private val useCache: Boolean,
    private val cacheDirectory: File,
    private val jdkSourceConfig: JdkSourceConfig,
    private val fallbackJdkSourceConfig: JdkSourceConfig?,
    private val moduleElements: List<ConfigItem>,
    val progressInterface: CompilerMessageBridge,
    private val targetPlatform: String
) : BundleEnvironment {
    var bundleFile: File? = null
    var throwable: Throwable? = null
    /**
     * Set by every report method. reportMessage sets it without a throwable, so throwable can be
     * null while failed is true.
     */
    var failed: Boolean = false
    var message: String? = null

    override val hint: String?
        get() = null
    override val detail: String?
        get() = null
    override val platform: String
        get() = getTargetPlatform()

    override fun isUseCache(): Boolean {
        return useCache
    }

    override fun getCacheDirectory(): File? {
        return cacheDirectory
    }

    override fun getJdkSourceConfig(): JdkSourceConfig {
        return jdkSourceConfig
    }

    override fun getFallbackJdkSourceConfig(): JdkSourceConfig? {
        return fallbackJdkSourceConfig
    }

    override fun getModuleElements(): List<ConfigItem> {
        return moduleElements
    }

    override fun getTargetPlatform(): String {
        return targetPlatform
    }

    override fun toProgress(): CancelableProgress {
        // Throws ClassCastException if the bridge is not also a CancelableProgress.
        return progressInterface as CancelableProgress
    }

    override fun isBundleFileValid(bundleFile: File): Boolean {
        // Every bundle file is accepted.
        return true
    }

    override fun updateBundleFile(bundleFile: File) {
       this.bundleFile = bundleFile
    }

    override fun reportFailure(t: Throwable, bundleFile: File) {
              this.throwable = t
        failed = true
    }

    override fun reportMessage(message: String) {
        this.message=message;
        failed = true;
    }

    override fun reportError(t: Throwable) {
        this.throwable = t
        failed = true
    }
}

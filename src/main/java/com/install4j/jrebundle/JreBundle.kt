/*
 * Produces the directory of a generated JRE bundle for one media set, either reused from a cache
 * or freshly built. generateJreBundle checks that a default release is set and picks which JDK
 * settings act as the source and which act as the fallback. It then resolves the JDK under a
 * progress listener and hands off to prepareBundleDir. prepareBundleDir gathers the module specs
 * and digests them, with the platform and JDK settings, into a cache key. It returns the root of a
 * matching cached folder, or empties that folder and calls buildBundle, which runs a JreBundler
 * and turns any failure into an exception.
 */
package com.install4j.jrebundle

import com.melmedor.build.BundleException
import com.melmedor.config.ConfigBean
import com.install4j.GeneratedJreBundle
import com.install4j.Install4JApplication
import com.install4j.api.context.UserCanceledException
import com.install4j.config.options.ModuleSettings
import com.install4j.config.jre.JreBundleConfig
import com.install4j.jdk.JdkResolver
import com.install4j.jdk.computeSha1Hex
import com.install4j.jdk.platformOfJreBundle
import com.install4j.jdk.JdkSourceConfig
import com.install4j.jdk.CompilerProgressListener
import com.install4j.jdk.ModuleInfoParser
import com.install4j.jrebundle.macos.MacOsMediaSetCompiler
import com.install4j.jrebundle.modules.ModuleBundleSource
import com.install4j.jdk.update
import com.install4j.jdk.updateDigest
import com.install4j.jdkdownload.JdkDownloadRequest
import java.io.File
import java.security.MessageDigest

fun generateJreBundle(mediaSetCompiler: MediaSetCompiler): GeneratedJreBundle {
    val mediaSetConfig = mediaSetCompiler.mediaSetConfig
    val jreBundleConfig = mediaSetConfig.jreBundleConfig
    val jreBundlesDefaultConfig = mediaSetCompiler.config.applicationConfig.jreBundlesDefaultConfig
    // The default release is checked before the override choice, so an empty default stops
    // generation even when the bundle supplies its own JDK settings.
    if (jreBundlesDefaultConfig.getJdkRelease(true).isEmpty())
        throw BundleException("No release has been configured on the General Settings->JRE Bundles step. This is required for generated JRE bundles.")

    // With override on, the bundle's own settings drive the download and the defaults become the
    // fallback; otherwise there is no fallback.
    val jdkSourceConfig = if (jreBundleConfig.isOverrideJdk()) jreBundleConfig else jreBundlesDefaultConfig
    val fallbackJdkConfig = if (jreBundleConfig.isOverrideJdk()) jreBundlesDefaultConfig else null
    val targetPlatform = mediaSetCompiler.jreBundlePlatform
    val messageSink = mediaSetCompiler.messageSink
    val install4JCompiler = mediaSetCompiler.install4JCompiler

    // use closes the listener when the block exits, whether by the return or by an exception; a
    // null JDK from the resolver is treated as a user cancel.
    CompilerProgressListener(messageSink, install4JCompiler).use { progressInterface ->
        val jdk = JdkResolver.resolveJdkForPlatform(jdkSourceConfig, progressInterface, targetPlatform)
                ?: throw UserCanceledException()
        val bundleDir = prepareBundleDir(jreBundleConfig, jdkSourceConfig, fallbackJdkConfig, mediaSetCompiler, progressInterface, targetPlatform)
        // The bundle platform is taken from the resolved JDK, not copied from targetPlatform.
        val bundlePlatform = platformOfJreBundle(jdk)
        return GeneratedJreBundle(bundleDir, targetPlatform, bundlePlatform)
    }
}

fun prepareBundleDir(jreBundleConfig: JreBundleConfig, jdkSourceConfig: JdkSourceConfig, fallbackJdkConfig: JdkSourceConfig?, mediaSetCompiler: MediaSetCompiler, progressInterface: CompilerProgressListener, targetPlatform: String): File {
    val moduleSpecifications = ModuleInfoParser.getJreBundleModules(jreBundleConfig, mediaSetCompiler.config)
    val mediaSetModuleBundleSource = ModuleBundleSource(mediaSetCompiler)
    val launchers = mediaSetCompiler.mediaSetConfig.includedLauncherConfigs.filter { !it.isDisabled() }
    val allModuleSpecs: List<ConfigBean> =
            ModuleInfoParser.resolveModuleElements(moduleSpecifications, launchers, mediaSetCompiler.config, { mediaSetModuleBundleSource })

    // The XDK flag is forced off for macOS compilers, and because it feeds the cache key, macOS
    // bundles never split on that setting.
    val addXdk = jreBundleConfig.isAddXdk() && mediaSetCompiler !is MacOsMediaSetCompiler

    // the generated directory is keyed by a digest of all inputs, so identical bundles are reused
    val cacheKey = computeSha1Hex {
        // The digest depends on the order of these updates and of the module list, so reordering
        // either yields new keys and leaves existing cached folders unused.
        update(addXdk)
        updateDigest(jdkSourceConfig)
        update(targetPlatform)
        addModuleCacheKeys(this, allModuleSpecs)
    }

    val bundleDir = getGeneratedDir(cacheKey)
    if (bundleDir.exists()) {
        val files = bundleDir.listFiles()
        // A usable cache folder holds exactly one entry, the bundle root. An empty folder, a
        // multi-entry folder or a null listing (not a directory or I/O error) is deleted and
        // rebuilt.
        if (files != null && files.size == 1) {
            val rootDir = files.single()
            progressInterface.setStatusMessage("Cached JRE bundle was found")
            return rootDir
        }
        bundleDir.deleteRecursively()
    }

    bundleDir.mkdirs()

    return buildBundle(addXdk, jdkSourceConfig, fallbackJdkConfig, allModuleSpecs, progressInterface, targetPlatform, bundleDir)
}

/**
 * Cached bundles live under the settings directory as generated/<hex key>.
 */
private fun getGeneratedDir(cacheKey: String): File {
    val install4JApplication = Install4JApplication.getInstance()
    return File(install4JApplication.getSettingsDirectory(), "generated/$cacheKey")
}

private fun addModuleCacheKeys(digest: MessageDigest, moduleSpecifications: List<ConfigBean>) {
    moduleSpecifications.forEach {
        // Every spec must be a ModuleSettings.ModuleItem, otherwise the cast throws
        // ClassCastException.
        val key = (it as ModuleSettings.ModuleItem).key
        digest.update(key)
    }
}

private fun buildBundle(addXdk: Boolean, jdkSourceConfig: JdkSourceConfig, fallbackJdkConfig: JdkSourceConfig?, moduleSpecifications: List<ConfigBean>, progressInterface: CompilerProgressListener, targetPlatform: String, generatedDir: File): File {
    val bundleGenerator = JdkDownloadRequest(addXdk, generatedDir, jdkSourceConfig, fallbackJdkConfig, moduleSpecifications, progressInterface, targetPlatform)
    val bundleMaker = JreBundler(bundleGenerator)
    // Cancelling from the compiler's progress UI is forwarded to the running bundler.
    progressInterface.setCancelAction {
        bundleMaker.cancel()
    }
    bundleMaker.run()
    val resultDir = bundleGenerator.getResultDir()
    // Success needs both a not-failed state and a result directory; either one alone falls through
    // to the error path.
    if (!bundleGenerator.isFailed() && resultDir != null) {
        return resultDir
    }
    val e = bundleGenerator.getException()
    val failedMessage = bundleGenerator.getFailedMessage()
    // Cases are tried in order. A failure message wins and keeps the exception as its cause,
    // cancel and interrupt exceptions are rethrown unchanged, and other exceptions are wrapped.
    // With no exception at all, a cancelled listener becomes a user cancel.
    val error = when {
        failedMessage != null -> BundleException(failedMessage, e)
        e is UserCanceledException || e is InterruptedException -> e
        e != null -> BundleException(e)
        progressInterface.isCancelled() -> UserCanceledException()
        else -> BundleException("Bundle generation failed")
    }
    throw error
}

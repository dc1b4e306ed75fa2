package com.install4j.jre.archive

import com.install4j.api.context.UserCanceledException
import com.install4j.jdk.JdkResolver
import com.install4j.jdk.hostPlatform
import com.install4j.jdk.platformOfJreBundle
import com.install4j.jdk.spi.CommonPlatforms
import com.install4j.jrebundle.BundleEnvironment
import java.io.File

/**
 * Locations of the JavaNativeFoundation framework inside a macOS JRE bundle.
 */
val macOsFrameworkPaths = listOf(
    "Contents/Home/lib/JavaNativeFoundation.framework",
    "Contents/Frameworks/JavaNativeFoundation.framework"
)

/**
 * Returns [originalJdkHome] if its tools can run on the host platform, otherwise the home of a JDK
 * resolved for the host. Throws [UserCanceledException] if no such JDK is obtained.
 */
fun resolveLinkableJdkHome(originalJdkHome: File, environment: BundleEnvironment): File {
    val bundlePlatform = platformOfJreBundle(originalJdkHome)
    // The bundled JDK's own tools are used when the host can run them: same platform, a 64-bit
    // Windows or Linux host with the matching 32-bit bundle, an Apple silicon host with any macOS
    // bundle, or an Intel Mac host with a universal bundle.
    return if (bundlePlatform == hostPlatform()
        || hostPlatform() == CommonPlatforms.WINDOWS_AMD64 && bundlePlatform == CommonPlatforms.WINDOWS_X86
        || hostPlatform() == CommonPlatforms.LINUX_AMD64 && bundlePlatform == CommonPlatforms.LINUX_X86
        || hostPlatform() == CommonPlatforms.MACOS_AARCH64 && bundlePlatform.startsWith("macos-")
        || hostPlatform() == CommonPlatforms.MACOS_AMD64 && bundlePlatform == CommonPlatforms.MACOS_UNIVERSAL
    ) {
        originalJdkHome
    } else {
        val jdkFile =
            JdkResolver.resolveWithMacFallback(environment.jdkInfo, environment.fallbackJdkInfo, environment.progressReporter)
                .file
        // The resolved file's parent is taken as the JDK home. A null file means no JDK was
        // obtained and is treated as a cancel.
        jdkFile?.parentFile ?: throw UserCanceledException()
    }
}

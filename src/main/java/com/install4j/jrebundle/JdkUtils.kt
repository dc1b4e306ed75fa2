package com.install4j.jrebundle

import com.install4j.jre.archive.resolveLinkableJdkHome
import java.io.File

/**
 * Older names of [resolveLinkableJdkHome]: the home of a JDK whose tools (jlink, pack200) can run
 * on this host, which is the bundled JDK itself when possible.
 */
internal object JdkUtils {
    fun jdkHomeFor(originalJdkHome: File, environment: BundleEnvironment): File = resolveLinkableJdkHome(originalJdkHome, environment)

    fun locateJdkHome(originalJdkHome: File, environment: BundleEnvironment): File = resolveLinkableJdkHome(originalJdkHome, environment)
}

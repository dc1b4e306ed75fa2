package com.install4j.jrebundle

import com.melmedor.ArchiveListener
import com.install4j.config.Project
import com.install4j.config.ProjectConfig
import com.install4j.config.launcher.LauncherConfig
import com.install4j.config.media.Architecture
import com.install4j.config.media.MediaFile
import com.install4j.jdk.spi.CommonPlatforms
import com.install4j.jdkdownload.BuildContext
import com.install4j.jdkdownload.MediaFileBuilder
import com.install4j.jrebundle.macos.MacOsMediaSetCompiler

/**
 * The build of one media file as the generation of its JRE bundle sees it.
 */
open class MediaSetCompiler(private val buildContext: BuildContext) {
    val mediaSetConfig: MediaFile
        get() = buildContext.mediaFile

    val config: ProjectConfig
        get() = buildContext.project

    val messageSink: ArchiveListener
        get() = ArchiveListener.of(buildContext.progressCallback)

    val install4JCompiler: MediaFileBuilder
        get() = buildContext.builder

    /**
     * The platform the JRE bundle is made for, for example "linux-amd64": the one configured with
     * an overriding JDK, otherwise the media file's own.
     */
    val jreBundlePlatform: String
        get() = mediaSetConfig.jreBundleConfig.takeIf { it.isOverrideJdk }?.getPlatform(true)?.ifEmpty { null } ?: defaultPlatform

    protected open val defaultPlatform: String
        get() {
            val only32 = mediaSetConfig.architecture == Architecture.ONLY_32
            return if (mediaSetConfig.id == "windows") {
                if (only32) CommonPlatforms.WINDOWS_X86 else CommonPlatforms.WINDOWS_AMD64
            } else {
                if (only32) CommonPlatforms.LINUX_X86 else CommonPlatforms.LINUX_AMD64
            }
        }

    companion object {
        @JvmStatic
        fun of(buildContext: BuildContext): MediaSetCompiler =
            if (buildContext.mediaFile.id == "macos") MacOsMediaSetCompiler(buildContext) else MediaSetCompiler(buildContext)
    }
}

/**
 * The launchers a media file includes: all launchers of its project, the disabled ones too.
 */
val MediaFile.includedLauncherConfigs: List<LauncherConfig>
    get() = (projectContext as Project).launchersConfig.items

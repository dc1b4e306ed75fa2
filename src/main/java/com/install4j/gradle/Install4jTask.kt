package com.install4j.gradle

import com.install4j.Install4JApplication
import com.install4j.config.GlobalSettings
import com.install4j.config.ProjectConfig
import com.install4j.jdkdownload.BuildOptions
import com.install4j.jdkdownload.MediaFileBuilder
import com.melmedor.ProgressCallback
import com.melmedor.errors.LauncherException
import com.welneria.internal.license.License
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.logging.Logger
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.TaskAction
import org.jdom2.JDOMException
import java.io.IOException

/**
 * Builds all media files of the project file named in the `install4j` extension, as the IDE's
 * Build action does, without a window. A failed build fails the task with the build's message.
 */
abstract class Install4jTask : DefaultTask() {

    @get:InputFile
    abstract val projectFile: RegularFileProperty

    init {
        group = "build"
        description = "Builds the media files of the project file named in the extension."
        projectFile.convention(project.extensions.getByType(Install4jExtension::class.java).projectFile)
    }

    @TaskAction
    fun build() {
        Install4JApplication.setGuiMode(false)
        Install4JApplication.initApplication(null)
        // the same licence check as the program's start; an ended evaluation builds nothing
        Install4JApplication.getInstance().initialize()
        val license = GlobalSettings.getInstance().license
        if (!license.isValid) {
            throw GradleException(License.getStatusMessage(license.status))
        }
        try {
            val project = ProjectConfig.loadFromPath(projectFile.get().asFile.path)
            MediaFileBuilder(project, GradleLog(logger), BuildOptions(), null, HashMap()).execute()
        } catch (e: LauncherException) {
            throw GradleException(e.message ?: e.toString(), e)
        } catch (e: IOException) {
            throw GradleException(e.message ?: e.toString(), e)
        } catch (e: JDOMException) {
            throw GradleException(e.message ?: e.toString(), e)
        }
    }

    /**
     * Writes the build log to Gradle's log: errors as errors, other lines at the lifecycle level,
     * the verbose lines and progress only with `--info`.
     */
    private class GradleLog(private val logger: Logger) : ProgressCallback {
        override fun logMessage(message: String, err: Boolean) {
            if (err) logger.error(message) else logger.lifecycle(message)
        }

        override fun isVerbose() = logger.isInfoEnabled

        override fun setProgress(message: String?, progress: Float) {
            if (message != null) logger.info(message)
        }

        override fun setStatus(message: String) {
            logger.info(message)
        }

        override fun setDetail(message: String) {
            logger.debug(message)
        }

        override fun finish() {
        }

        override fun setStep(step: Int) {
        }
    }
}

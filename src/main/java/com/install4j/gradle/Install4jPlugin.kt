/*
 * Gradle plugin that adds an "install4j" extension and an "install4j" task to the project it is
 * applied to.
 */
package com.install4j.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project

class Install4jPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        project.extensions.create("install4j", Install4jExtension::class.java)
        // register creates the task lazily, only when the build needs it.
        project.tasks.register("install4j", Install4jTask::class.java)
    }
}

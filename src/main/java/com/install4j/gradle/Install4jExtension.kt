package com.install4j.gradle

import org.gradle.api.file.RegularFileProperty

/**
 * The `install4j { }` block of a build script: the project file whose media files the
 * `install4j` task builds.
 */
abstract class Install4jExtension {
    abstract val projectFile: RegularFileProperty
}

/*
 * Holds the subdirectory name AbstractJdkProvider resolves under its JRE directory.
 */
package com.install4j.jdk.spi.impl

object ResponseDirConstants {
    const val RESPONSES_DIR: String = "responses"
}

package com.install4j.jdk

/**
 * Names of folders and files used inside JDK install directories; only ADDITIONAL_FILES_FOLDER can
 * be used from outside this object.
 */
object JdkInstallPaths {
    const val ADDITIONAL_FILES_FOLDER = "i4j_additional_files"
    private const val MODULES_FOLDER = "modules"
    private const val EXTRACTED_FOLDER = "extracted"
    private const val EXTRACTED_JRE_FOLDER = "extractedJre"
    private const val PLATFORM_INFO_FILE = "install4j_platform_info"
    private const val VERSION_INFO_FILE = "install4j_version_info"
    private const val PLATFORM_NOT_FOUND_FILE = "install4j_platform_not_found"
}

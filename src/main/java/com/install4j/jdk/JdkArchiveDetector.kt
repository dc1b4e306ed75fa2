/*
 * Picks the first extractor type whose matches accepts the file, or null if none does, and chooses
 * a symlink handler by operating system.
 */
package com.install4j.jdk

import com.install4j.api.Util
import com.install4j.runtime.beans.actions.files.ExtractTarFileAction
import java.io.File

object JdkArchiveDetector {
    fun detect(file: File): JdkArchiveExtractor? {
        for (type in JdkArchiveExtractor.values()) {
            if (type.matches(file)) {
                return type
            }
        }
        return null
    }

    val symlinkHandler: ExtractTarFileAction.SymlinkHandler = if (Util.isWindows()) SymlinkMarkerHandler else ExtractTarFileAction.DEFAULT_SYMLINK_HANDLER

    private object SymlinkMarkerHandler : ExtractTarFileAction.SymlinkHandler {
        override fun handle(linkTarget: String?, file: File) {
            // On Windows a symlink becomes a file with ".i4jlnk" appended that holds the link
            // target; a null target throws.
            File(file.absolutePath + ".i4jlnk").apply { writeText(linkTarget!!) }
        }
    }

}

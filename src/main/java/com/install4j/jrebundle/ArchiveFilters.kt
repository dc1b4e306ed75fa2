package com.install4j.jrebundle

/**
 * Decides which files of a Java home go into a JRE bundle, given the path in the archive and
 * whether it is a directory. Everything is kept; the class data sharing archive is dropped by the
 * bundler itself.
 */
object ArchiveFilter {
    val filter: (String, Boolean) -> Boolean = { _, _ -> true }
}

/**
 * For a macOS JDK bundle whose JRE sits in Contents/Home/jre: keeps the bundle files outside
 * Contents/Home and the JRE, and drops the JDK's own files beside the JRE.
 */
object MacArchiveFilter {
    private const val HOME = "Contents/Home"
    private const val JRE = "Contents/Home/jre"

    val filter: (String, Boolean) -> Boolean = { path, _ ->
        !path.startsWith("$HOME/") || path == JRE || path.startsWith("$JRE/")
    }
}

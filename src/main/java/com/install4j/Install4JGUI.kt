/*
 * Starts the application in GUI mode: it can wrap stderr to trace callers, switches the UI
 * language and default locale to English, and then initializes and starts the application
 * singleton with the command-line arguments.
 */
package com.install4j

import com.welneria.internal.locale.Language
import java.io.PrintStream
import java.util.Locale

object Install4JGUI {
    @JvmStatic
    public fun main(args: Array<String>) {
        // Boolean.getBoolean is true only when the system property install4j.trackStderr equals
        // "true" in any case, e.g. -Dinstall4j.trackStderr=true.
        if (java.lang.Boolean.getBoolean("install4j.trackStderr")) {
            // Dumps the calling stack for every line printed to stderr; the flag stops the dump from recursing
            System.setErr(object : PrintStream(System.err) {
                var inPrintln = false
                override fun println(x: String?) {
                    if (!inPrintln) {
                        inPrintln = true
                        Thread.dumpStack()
                        inPrintln = false
                    }
                    super.println(x)
                }
            })
        }
        Language.ENGLISH.activate()
        Locale.setDefault(Locale("en"))
        Install4JApplication.setGuiMode(true)
        val instance = Install4JApplication.getInstance()
        instance.initialize()
        instance.start(args)
    }
}

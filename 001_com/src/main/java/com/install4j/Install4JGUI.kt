package com.install4j

import com.welneria.internal.i18n.Language
import java.io.PrintStream
import java.util.Locale

object Install4JGUI {
    @JvmStatic
    fun main(args: Array<String>) {
        if (java.lang.Boolean.getBoolean("install4j.trackStderr")) {
            // dumps the calling stack for every line printed to stderr
            val stderr = object : PrintStream(System.err) {
                // Thread.dumpStack writes to stderr. This flag stops println calls made during the
                // dump from dumping again.
                var inPrintln = false
                override fun println(x: String?) {
                    if (!inPrintln) {
                        inPrintln = true
                        Thread.dumpStack()
                        inPrintln = false
                    }
                    super.println(x)
                }
            }
            System.setErr(stderr)
        }

        // Language and default locale are fixed to English before the application initializes.
        Language.ENGLISH.activate()
        Locale.setDefault(Locale("en"))
        true.let { Install4JApplication.setGuiMode(it) }
        Install4JApplication.getInstance().let {
            it.initialize()
            it.start(args)
        }


    }
}

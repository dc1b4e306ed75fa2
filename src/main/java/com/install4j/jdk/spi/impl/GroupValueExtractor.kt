package com.install4j.jdk.spi.impl

internal object GroupValueExtractor {
    /**
     * The regex needs at least one capture group; otherwise index 1 throws.
     */
    fun extract(it: MatchResult): String {
        return it.groupValues[1]
    }
}

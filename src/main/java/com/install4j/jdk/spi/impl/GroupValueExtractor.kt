/*
 * Returns the text of a regex match's first capture group.
 */
package com.install4j.jdk.spi.impl

internal object GroupValueExtractor {
    fun extract(match: MatchResult): String {
        return match.groupValues[1]
    }
}

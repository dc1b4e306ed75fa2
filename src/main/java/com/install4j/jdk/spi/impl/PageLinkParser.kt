/*
 * Reads pagination URIs for first, last, next and prev from an HTTP response's headers. It prefers
 * a Link header and falls back to the X-Next and X-Last headers only when there is no Link header.
 * All parsing happens once in the constructor: results are collected in locals and then assigned
 * to the read-only properties. Any relation that is not found stays null.
 */
package com.install4j.jdk.spi.impl

import com.install4j.runtime.installer.helper.content.TextRequestHandler

class PageLinkParser(response: TextRequestHandler.TextResponse) {
    val first: String?
    val last: String?
    val next: String?
    val prev: String?

    init {
        var first: String? = null
        var last: String? = null
        var next: String? = null
        var prev: String? = null
        // Only the first value of the Link header is read, so later Link header lines are ignored.
        val linkHeader = response.headerFields[LINK_HEADER]?.firstOrNull()
        if (linkHeader != null) {
            // Each entry looks like <uri>; param=value; ...
            val split = linkHeader.split(COMMA_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (s in split) {
                val relSplit = s.split(SEMICOLON_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // An entry with no parameter after the URI has no rel and is skipped.
                if (relSplit.size < 2) continue
                var uri: String? = null

                uri = relSplit[0].trim { it <= ' ' }
                // The URI must sit in angle brackets, which are then stripped, so "<a?page=2>"
                // becomes "a?page=2".
                if (!uri.startsWith("<") || !uri.endsWith(">")) continue
                uri = uri.substring(1, uri.length - 1)

                for (i in 1 until relSplit.size) {
                    val trim = relSplit[i].trim({ it <= ' ' })
                    val data = trim.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // A parameter without '=' is ignored.
                    if (data.size < 2) continue
                    var key: String? = null
                    var `val`: String? = null
                    key = data[0]
                    `val` = data[1]
                    // Quotes are optional: rel="next" and rel=next both yield next.
                    if (`val`.startsWith("\"") && `val`.endsWith("\"")) {
                        `val` = `val`.substring(1, `val`.length - 1)
                    }
                    if (REL_KEY == key) {
                        // Unknown rel values are ignored, and if a rel repeats, the later entry
                        // overwrites the earlier one.
                        when (`val`) {
                            LAST_REL -> last = uri
                            NEXT_REL -> next = uri
                            FIRST_REL -> first = uri
                            PREV_REL -> prev = uri
                        }
                    }
                }
            }
        } else {
            // Without a Link header, fall back to the X-Next / X-Last headers
            next = response.headerFields[X_NEXT_HEADER]?.firstOrNull()
            last = response.headerFields[X_LAST_HEADER]?.firstOrNull()
        }
        // Properties are set from the locals because a val can only be assigned once in init.
        this.next = next
        this.last = last
        this.first = first
        this.prev = prev
    }

    companion object {
        private const val LINK_HEADER = "Link"
        private const val REL_KEY = "rel"
        private const val LAST_REL = "last"
        private const val NEXT_REL = "next"
        private const val FIRST_REL = "first"
        private const val PREV_REL = "prev"

        private const val COMMA_SEPARATOR = ","
        private const val SEMICOLON_SEPARATOR = ";"

        private const val X_NEXT_HEADER: String = "X-Next"
        private const val X_LAST_HEADER: String = "X-Last"
    }
}

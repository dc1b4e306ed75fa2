package com.install4j.jdk.spi.impl

import com.install4j.runtime.installer.helper.content.TextRequestHandler.TextResponse

/**
 * Represents links to additional pages in a paginated HTTP response.
 *
 * Extracts navigation links from the "Link" header, or from the
 * "X-Next"/"X-Last" headers if no "Link" header is present.
 *
 * @property first link to the first page
 * @property last link to the last page
 * @property next link to the next page
 * @property prev link to the previous page
 */
class PageLinks(response: TextResponse) {
    val first: String?
    val last: String?
    val next: String?
    val prev: String?

    init {
        // Locals collect the results so each val is assigned once; if several links share a rel,
        // the last one parsed wins.
        var first: String? = null
        var last: String? = null
        var next: String? = null
        var prev: String? = null
        // Only the first value of the Link header is read.
        val linkHeader = response.headerFields[LINK_HEADER_NAME]?.firstOrNull()
        if (linkHeader != null) {
            val links = linkHeader.split(LIST_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (linkString in links) {
                val linkComponents =
                    linkString.split(PARAM_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Entries without at least one ";" parameter carry no rel and are skipped.
                if (linkComponents.size < 2) {
                    continue
                }

                var link = linkComponents[0].trim { it <= ' ' }
                if (!link.startsWith("<") || !link.endsWith(">")) {
                    continue
                }

                // Strips the angle brackets, e.g. "<p2>" becomes "p2".
                link = link.substring(1, link.length - 1)

                // Parse parameters
                for (i in 1 until linkComponents.size) {
                    val parameter = linkComponents[i].trim { it <= ' ' }
                    // For example, rel="next" splits into rel and "next"; any text after a second
                    // "=" is dropped.
                    val paramComponents =
                        parameter.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (paramComponents.size < 2) {
                        continue
                    }

                    if (REL_PARAM == paramComponents[0]) {
                        var relName = paramComponents[1]
                        // Quotes are optional, so rel=next and rel="next" both match.
                        if (relName.startsWith("\"") && relName.endsWith("\"")) {
                            relName = relName.substring(1, relName.length - 1)
                        }
                        when (relName) {
                            FIRST_REL -> first = link
                            LAST_REL -> last = link
                            NEXT_REL -> next = link
                            PREV_REL -> prev = link
                        }
                    }
                }
            }
        } else {
            // Without a Link header, fall back to the custom headers X-Next and X-Last
            next = response.headerFields[NEXT_HEADER]?.firstOrNull()
            // In this fallback, first and prev always stay null.
            last = response.headerFields[LAST_HEADER]?.firstOrNull()
        }

        this.first = first
        this.last = last
        this.next = next
        this.prev = prev
    }

    companion object {
        private const val LINK_HEADER_NAME = "Link"

        private const val REL_PARAM = "rel"
        private const val LAST_REL = "last"
        private const val NEXT_REL = "next"
        private const val FIRST_REL = "first"
        private const val PREV_REL = "prev"
        private const val LIST_SEPARATOR = ","
        private const val PARAM_SEPARATOR = ";"

        private const val NEXT_HEADER = "X-Next"
        private const val LAST_HEADER = "X-Last"
    }
}

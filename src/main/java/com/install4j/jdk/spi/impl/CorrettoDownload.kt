/*
 * Holds one platform's Corretto archive file name and download URL.
 */
package com.install4j.jdk.spi.impl

internal data class CorrettoDownload(val platform: String, val fileName: String, val downloadUrl: String)

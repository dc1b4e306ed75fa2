/*
 * Holds one downloadable file's platform, file name and download URL as a value type.
 */
package com.install4j.jdk.spi.impl

data class SemeruDownload(
    val platform: String,
    val fileName: String,
    val downloadUrl: String
)

/*
 * Declares a file-private constant holding the key name for a GitHub token.
 */
package com.install4j.jdk.spi.impl

private const val githubTokenKey = "install4j.githubToken"

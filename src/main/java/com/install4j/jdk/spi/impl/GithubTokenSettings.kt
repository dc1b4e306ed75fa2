/*
 * Holds the key name used for a stored GitHub token setting.
 */
package com.install4j.jdk.spi.impl

private const val TOKEN_KEY = "install4j.githubToken"

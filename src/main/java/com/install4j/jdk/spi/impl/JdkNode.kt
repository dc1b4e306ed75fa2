/*
 * Sealed base of the node tree, supplying the display name that every node reports.
 */
package com.install4j.jdk.spi.impl

sealed class JdkNode(private val displayName: String) : com.install4j.jdk.spi.JdkNode {

    override fun getDisplayName(): String = displayName
}

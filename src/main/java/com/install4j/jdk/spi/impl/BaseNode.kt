/*
 * Common base for the node types here, supplying a fixed display name.
 */
package com.install4j.jdk.spi.impl

import com.install4j.jdk.spi.JdkNode

sealed class BaseNode(private val displayName: String) : JdkNode {
    override fun getDisplayName(): String = displayName
}

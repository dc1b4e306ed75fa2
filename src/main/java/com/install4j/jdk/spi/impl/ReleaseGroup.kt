/*
 * A category node that collects child nodes in insertion order and exposes them with an optional
 * category key.
 */
package com.install4j.jdk.spi.impl

import com.install4j.jdk.spi.JdkCategoryNode

/**
 * The key defaults to the display name; passing null leaves the category without a key.
 */
internal class ReleaseGroup(displayName: String, configKey: String? = displayName) : JdkNode(displayName), JdkCategoryNode {

    private val categoryKey: String? = configKey

    private val children = mutableListOf<JdkNode>()

    override fun getChildren(): Collection<com.install4j.jdk.spi.JdkNode> = children

    override fun getCategoryKey(): String? = categoryKey

    fun addChild(node: JdkNode) {
        children.add(node)
    }

    fun addChildren(nodes: Iterable<JdkNode>) {
        this.children.addAll(nodes)
    }

    fun addChildFirst(node: JdkNode) {
        // Puts the node before all existing children, unlike addChild, which appends it.
        children.add(0, node)
    }
}

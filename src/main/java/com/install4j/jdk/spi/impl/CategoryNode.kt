/*
 * Category node that holds an ordered, mutable list of child nodes and hands that list out
 * directly as its children.
 */
package com.install4j.jdk.spi.impl

import com.install4j.jdk.spi.JdkCategoryNode
import com.install4j.jdk.spi.JdkNode

class CategoryNode(displayName: String) : BaseNode(displayName), JdkCategoryNode {
    private val children: MutableList<BaseNode> = ArrayList()

    override fun getChildren(): Collection<JdkNode> {
        return children
    }

    fun addChild(node: BaseNode) {
        children.add(node)
    }

    fun addChildren(nodes: Iterable<BaseNode>) {
        children.addAll(nodes)
    }

    /**
     * Inserts at index 0, so the node is shown before every child already added.
     */
    fun prependChild(node: BaseNode) {
        children.add(0, node)
    }
}

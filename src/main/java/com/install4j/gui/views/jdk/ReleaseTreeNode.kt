/*
 * Sealed base of the release tree nodes: it wraps a JdkNode, shows its display name with folder
 * icons, and lets subclasses change the icons and label.
 */
package com.install4j.gui.views.jdk

import com.welneria.internal.gui.Icons
import com.install4j.jdk.spi.JdkNode
import com.jidesoft.swing.StyledLabelBuilder
import com.jidesoft.tree.StyledTreeCellRenderer
import javax.swing.tree.DefaultMutableTreeNode

sealed class ReleaseTreeNode<T : JdkNode>(val delegate: T) : DefaultMutableTreeNode() {
    open fun customizeRenderer(renderer: StyledTreeCellRenderer) {
        renderer.closedIcon = Icons.FOLDER_CLOSED
        renderer.openIcon = Icons.FOLDER_OPEN
        renderer.leafIcon = Icons.FOLDER_OPEN
    }

    open fun customizeLabel(styledLabelBuilder: StyledLabelBuilder) {
        styledLabelBuilder.add(delegate.getDisplayName())
    }

    /**
     * Returns the display name, which Swing uses as the node's text wherever it falls back to
     * toString.
     */
    override fun toString(): String = delegate.getDisplayName()
}

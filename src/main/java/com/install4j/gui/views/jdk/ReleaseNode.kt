/*
 * Shows a JDK release in the release tree with the release icon, followed by its platforms in the
 * secondary color.
 */
package com.install4j.gui.views.jdk

import com.welneria.internal.gui.Icons
import com.welneria.internal.gui.GuiColors
import com.install4j.jdk.spi.JdkReleaseNode
import com.jidesoft.swing.StyledLabelBuilder
import com.jidesoft.tree.StyledTreeCellRenderer

class ReleaseNode(delegate: JdkReleaseNode) : ReleaseTreeNode<JdkReleaseNode>(delegate) {
    override fun customizeRenderer(renderer: StyledTreeCellRenderer) {
        renderer.closedIcon = Icons.JDK_RELEASE
        renderer.openIcon = Icons.JDK_RELEASE
        renderer.leafIcon = Icons.JDK_RELEASE
    }

    override fun customizeLabel(styledLabelBuilder: StyledLabelBuilder) {
        super.customizeLabel(styledLabelBuilder)
        // Platforms ["linux", "windows"] render as " [linux, windows]" after the name; an empty
        // list gives " []".
        styledLabelBuilder.add(delegate.getPlatforms().joinToString(prefix = " [", postfix = "]"), GuiColors.SECONDARY)
    }
}

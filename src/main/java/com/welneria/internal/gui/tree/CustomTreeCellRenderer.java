package com.welneria.internal.gui.tree;

import com.jidesoft.tree.StyledTreeCellRenderer;

/**
 * Styled tree cell renderer used with CustomTree. Subclasses set the icons and build the styled
 * text for each node in getTreeCellRendererComponent and customizeStyledLabel.
 */
public class CustomTreeCellRenderer extends StyledTreeCellRenderer {
}

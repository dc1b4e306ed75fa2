package com.welneria.internal.gui.list;

import javax.swing.DefaultListCellRenderer;

/**
 * Plain text list renderer: each value is shown by its string, subclasses add icons.
 */
public class DefaultListItemRenderer extends DefaultListCellRenderer implements ListItemRenderer {
}

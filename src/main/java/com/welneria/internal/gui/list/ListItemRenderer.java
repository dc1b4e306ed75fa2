package com.welneria.internal.gui.list;

import javax.swing.ListCellRenderer;

/**
 * The renderer type that entry lists ask their subclasses for. Implementations are
 * DefaultListItemRenderer for plain text and StyledListRenderer for styled text.
 */
public interface ListItemRenderer extends ListCellRenderer<Object> {
}

package com.welneria.internal.gui.treetable.rows;

import com.jidesoft.grid.ExpandableRow;

/**
 * Row of a tree table whose columns are identified by items of type T. A table asks the row for
 * the value of a column item; rows can refuse selection, dragging and editing.
 */
public abstract class TreeTableRow<T> extends ExpandableRow {

    /**
     * The value shown for the column item, or null for items that are not of the row's item
     * class.
     */
    public Object getValueAt(Object item) {
        Class<T> itemClass = getItemClass();
        return itemClass.isInstance(item) ? getValue(itemClass.cast(item)) : null;
    }

    protected abstract Object getValue(T item);

    protected abstract Class<T> getItemClass();

    public boolean isSelectable() {
        return true;
    }

    public boolean isDraggable() {
        return true;
    }

    public boolean isEditable() {
        return true;
    }
}

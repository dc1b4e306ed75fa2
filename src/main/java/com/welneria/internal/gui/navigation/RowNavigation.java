package com.welneria.internal.gui.navigation;

import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.Row;

/**
 * Moves through the rows of a tree table in display order, that is depth first with a row before
 * its children. Collapsed rows are entered as well; rows that report no children are not.
 */
public final class RowNavigation {

    public enum Direction {
        NEXT,
        PREVIOUS
    }

    private RowNavigation() {
    }

    /**
     * The row after or before the row, or null at the end or the start. The root, the row without
     * a parent, is never returned.
     */
    public static Row getAdjacentRow(Row row, Direction direction) {
        switch (direction) {
            case NEXT:
                return getNextRow(row);
            case PREVIOUS:
                return getPreviousRow(row);
            default:
                throw new AssertionError(direction);
        }
    }

    /**
     * The last child of the row, or null if it has none.
     */
    public static Row getLastChild(ExpandableRow row) {
        int count = row.getChildrenCount();
        return count == 0 ? null : row.getChildAt(count - 1);
    }

    private static Row getNextRow(Row row) {
        if (hasChildRows(row)) {
            return ((ExpandableRow) row).getChildAt(0);
        }
        Row current = row;
        ExpandableRow parent = current.getParent();
        while (parent != null) {
            int index = indexOf(parent, current);
            if (index + 1 < parent.getChildrenCount()) {
                return parent.getChildAt(index + 1);
            }
            current = parent;
            parent = current.getParent();
        }
        return null;
    }

    private static Row getPreviousRow(Row row) {
        ExpandableRow parent = row.getParent();
        if (parent == null) {
            return null;
        }
        int index = indexOf(parent, row);
        if (index > 0) {
            // The previous sibling's deepest last descendant comes right before this row.
            Row previous = parent.getChildAt(index - 1);
            while (hasChildRows(previous)) {
                previous = getLastChild((ExpandableRow) previous);
            }
            return previous;
        }
        return parent.getParent() == null ? null : parent;
    }

    private static boolean hasChildRows(Row row) {
        return row instanceof ExpandableRow && ((ExpandableRow) row).hasChildren() && ((ExpandableRow) row).getChildrenCount() > 0;
    }

    private static int indexOf(ExpandableRow parent, Row child) {
        for (int i = 0; i < parent.getChildrenCount(); i++) {
            if (parent.getChildAt(i) == child) {
                return i;
            }
        }
        throw new IllegalArgumentException("Row is not a child of its parent");
    }
}

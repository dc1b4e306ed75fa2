package com.welneria.internal.gui.rows;

import com.jidesoft.grid.ExpandableRow;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The rows from the top level of a tree table down to a row. The invisible root, the row without
 * a parent, is not part of the path.
 */
public final class RowPath {
    private final ExpandableRow[] rows;

    private RowPath(ExpandableRow[] rows) {
        this.rows = rows;
    }

    public static RowPath of(ExpandableRow row) {
        Deque<ExpandableRow> rows = new ArrayDeque<>();
        for (ExpandableRow current = row; current != null && current.getParent() != null; current = current.getParent()) {
            rows.addFirst(current);
        }
        return new RowPath(rows.toArray(new ExpandableRow[0]));
    }

    /**
     * The rows of the path, the top-level row first and the row itself last.
     */
    public ExpandableRow[] getRows() {
        return rows.clone();
    }
}

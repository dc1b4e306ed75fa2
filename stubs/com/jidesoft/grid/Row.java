// A small stand-in for the commercial JIDE Grids class com.jidesoft.grid.Row, written from its
// callers: a row of a tree table that knows its parent row.
package com.jidesoft.grid;

/**
 * One row of a tree table.
 */
public interface Row {

    /**
     * The row this row is a child of, or null for the root.
     */
    ExpandableRow getParent();

    void setParent(ExpandableRow parent);
}

// A small stand-in for the commercial JIDE Grids class com.jidesoft.grid.ExpandableRow, written
// from its callers: a tree table row with an ordered list of child rows.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

/**
 * A row that can hold child rows. Adding a child makes this row its parent.
 */
public abstract class ExpandableRow implements Row {
    private ExpandableRow parent;
    private List<Row> children;

    @Override
    public ExpandableRow getParent() {
        return parent;
    }

    @Override
    public void setParent(ExpandableRow parent) {
        this.parent = parent;
    }

    /**
     * The child rows in order, or null if no child was ever added. The raw type lets callers view
     * the list as a list of their own row class.
     */
    @SuppressWarnings("rawtypes")
    public List getChildren() {
        return children;
    }

    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    public int getChildrenCount() {
        return children == null ? 0 : children.size();
    }

    public Row getChildAt(int index) {
        return children.get(index);
    }

    public Row addChild(Row child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
        child.setParent(this);
        return child;
    }
}

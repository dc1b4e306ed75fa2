/*
 * Finds the next or previous config row in a tree table that satisfies a matcher. findRow chooses
 * the start row: the last selected row going forward, the first selected row going backward, or
 * the tree's first row or deepest last row when nothing is selected. searchRowRecursive then walks
 * adjacent rows. If nothing matches, it restarts once from the matching edge of the tree, so the
 * search wraps around.
 */
package com.install4j.gui.views.installer.configtree;

import com.welneria.internal.gui.navigation.RowNavigation;
import com.welneria.internal.gui.rows.RowPath;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.Row;

public class RowNavigator {

    public interface RowMatcher {
        boolean matches(ConfigPropertyRow row);
    }

    /**
     * The start row is included only when nothing is selected. That way a selected row that
     * already matches is not found again and the search moves on.
     */
    public static ConfigPropertyRow findRow(ConfigTreeTable table, RowNavigation.Direction direction, RowMatcher rowMatcher) {
        int[] selectedRows = table.getSelectedRowIndices();
        Row startRow;
        if (selectedRows.length > 0) {
            switch (direction) {
                case NEXT:
                    startRow = table.getRowAt(selectedRows[selectedRows.length - 1]);
                    break;
                case PREVIOUS:
                    startRow = table.getRowAt(selectedRows[0]);
                    break;
                default:
                    throw new AssertionError(direction);
            }
        } else {
            startRow = getSiblingRow((ExpandableRow) table.getTreeTableModel().getRoot(), direction);
        }
        return searchRow(startRow, direction, rowMatcher, selectedRows.length == 0);
    }

    private static ConfigPropertyRow searchRow(Row row, RowNavigation.Direction direction, RowMatcher matcher, boolean includeStart) {
        return searchRowRecursive(row, direction, matcher, true, includeStart);
    }

    // searches from the given row on (the row itself only if includeStart); if nothing matches, starts once more
    // from the edge of the top level, that edge row included
    private static ConfigPropertyRow searchRowRecursive(Row row, RowNavigation.Direction direction, RowMatcher matcher, boolean moveToParent, boolean includeStart) {
        Row currentRow = includeStart ? row : RowNavigation.getAdjacentRow(row, direction);
        while (currentRow != null) {
            if (currentRow instanceof ConfigPropertyRow && matcher.matches((ConfigPropertyRow) currentRow)) {
                return (ConfigPropertyRow) currentRow;
            }
            currentRow = RowNavigation.getAdjacentRow(currentRow, direction);
        }

        // Wraps at most once, because the recursive call passes moveToParent as false.
        if (moveToParent && row != null) {
            Row parentSiblingRow = getParentRow(row, direction);
            if (parentSiblingRow != null) {
                return searchRowRecursive(parentSiblingRow, direction, matcher, false, true);
            }
        }

        return null;
    }

    /**
     * Takes the first row of this row's RowPath and then its parent. From there it returns that
     * parent's edge row in the search direction.
     */
    private static Row getParentRow(Row row, RowNavigation.Direction direction) {
        ExpandableRow parent = (ExpandableRow) RowPath.of((ExpandableRow) row).getRows()[0].getParent();
        return getSiblingRow(parent, direction);
    }

    /**
     * NEXT gives the first child. PREVIOUS keeps descending into last children until it reaches a
     * childless row, for example root to last child X to X's last child Y, which has no children,
     * giving Y. A parent without children gives null. Each step casts to ExpandableRow.
     */
    private static Row getSiblingRow(ExpandableRow parent, RowNavigation.Direction direction) {
        if (parent.getChildrenCount() == 0) {
            return null;
        }
        switch (direction) {
            case NEXT:
                return (Row) parent.getChildAt(0);
            case PREVIOUS:
                ExpandableRow result = parent;
                while (result != null && result.getChildrenCount() > 0) {
                    result = (ExpandableRow) RowNavigation.getLastChild(result);
                }
                return result;
        }
        return null;
    }
}

/*
 * Flattens a tree of grid rows into a one-column, headerless table of indented text.
 * RowModel.setRoot walks the tree depth first into parallel lists of rows and depths, and getRowAt
 * and getRowIndex read those lists by index. RowRenderer uses them to grey out rows whose config
 * is read-only or disabled. The lists are built only in setRoot, so changes to the rows appear
 * only after setRoot is called again.
 */
package com.install4j.gui.views.installer.configtree;

import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.Row;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a tree of config rows as an indented one-column table. The root row is not shown; the
 * children of a row are shown when the row reports that it has children.
 */
public class ConfigTreeTable extends JTable {
    private static final String INDENT = "    ";

    private final RowModel treeTableModel = new RowModel();

    public ConfigTreeTable() {
        setModel(treeTableModel);
        setTableHeader(null);
        setShowGrid(false);
        // Several rows can be selected at once; getSelectedRowIndices returns them all.
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The model keeps the default column class Object, so this renderer draws every cell.
        setDefaultRenderer(Object.class, new RowRenderer());
    }

    public RowModel getTreeTableModel() {
        return treeTableModel;
    }

    public void setRoot(ExpandableRow root) {
        treeTableModel.setRoot(root);
    }

    public int[] getSelectedRowIndices() {
        return getSelectedRows();
    }

    public Row getRowAt(int index) {
        // Indexes the flattened shown rows; an index outside them throws.
        return treeTableModel.rows.get(index);
    }

    /**
     * The index of a shown row, -1 for a row that is not shown.
     */
    public int getRowIndex(Row row) {
        return treeTableModel.rows.indexOf(row);
    }

    /**
     * The shown rows in tree order, each with its nesting depth.
     */
    public static class RowModel extends AbstractTableModel {
        private ExpandableRow root;
        private final List<Row> rows = new ArrayList<>();
        private final List<Integer> depths = new ArrayList<>();

        public ExpandableRow getRoot() {
            return root;
        }

        /**
         * The lists are always rebuilt from scratch, and the full data change also clears the
         * table's selection.
         */
        public void setRoot(ExpandableRow root) {
            this.root = root;
            rows.clear();
            depths.clear();
            if (root != null) {
                // Children of the root get depth 0, so the root itself never becomes a row.
                addChildren(root, 0);
            }
            fireTableDataChanged();
        }

        private void addChildren(ExpandableRow parent, int depth) {
            // An expandable row without children adds nothing.
            if (!parent.hasChildren()) {
                return;
            }
            for (Object child : parent.getChildren()) {
                rows.add((Row) child);
                depths.add(depth);
                // Every expandable row is descended into, with no collapsed state; a grandchild of
                // the root therefore follows its parent at depth 1.
                if (child instanceof ExpandableRow) {
                    addChildren((ExpandableRow) child, depth + 1);
                }
            }
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Row row = rows.get(rowIndex);
            // Config rows show their config's toString, and other rows their own toString.
            Object config = row instanceof ConfigPropertyRow ? ((ConfigPropertyRow) row).getConfig() : row;
            return INDENT.repeat(depths.get(rowIndex)) + config;
        }
    }

    /**
     * Greys out rows of disabled configs and read-only rows.
     */
    private class RowRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The superclass sets the text, background and selection colors first; only the
            // foreground is adjusted afterwards.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            Row tableRow = getRowAt(row);
            // Selected rows keep the selection foreground. Unselected config rows get their
            // foreground set on each call because the renderer component is reused for every cell.
            if (!isSelected && tableRow instanceof ConfigPropertyRow) {
                ConfigPropertyRow configRow = (ConfigPropertyRow) tableRow;
                // Either condition greys the row, so an enabled config in a read-only row is still
                // shown disabled.
                boolean inactive = configRow.isReadOnly() || !configRow.getConfig().isEnabled();
                setForeground(UIManager.getColor(inactive ? "Label.disabledForeground" : "Table.foreground"));
            }
            return this;
        }
    }
}

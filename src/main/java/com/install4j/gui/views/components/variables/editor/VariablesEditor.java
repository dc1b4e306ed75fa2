/*
 * Edits the project's compiler variables through a working list of copies that backs a table.
 * Every table model event makes writeRows replace the project's variable list with fresh copies of
 * the rows; this covers cell edits as well as add, remove, move and load. Each user change also
 * marks the settings step modified. setValueAt checks name edits before storing them. load must
 * run before the table shows the project's data, and stopEditing commits a cell edit still in
 * progress.
 */
package com.install4j.gui.views.components.variables.editor;

import com.install4j.DialogUtil;
import com.install4j.config.variables.VariableValue;
import com.install4j.gui.Project;
import com.install4j.gui.views.SettingsStepView;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Table of the project's compiler variables with name, value and description, and buttons to
 * add, remove and reorder them. Each change of the table is written to the project at once, so
 * the other views offer the variables; names must be unique and must not start with "sys.", which
 * is reserved for system variables.
 */
public class VariablesEditor extends JPanel {
    private static final String[] COLUMNS = {"Name", "Value", "Description"};
    private static final String SYSTEM_PREFIX = "sys.";

    private final Project frame;
    private final SettingsStepView step;
    /**
     * Holds copies, never the project's own objects, so the project sees changes only through
     * writeRows.
     */
    private final List<VariableValue> rows = new ArrayList<>();
    private final VariablesModel model = new VariablesModel();
    private final JTable table = new JTable(model);

    public VariablesEditor(Project frame, SettingsStepView step) {
        this.frame = frame;
        this.step = step;
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        // Commits an edit when focus leaves the table, so a value typed before switching views
        // still reaches setValueAt.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        // Also fires for the event that load raises, which writes the rows just read back to the
        // project as new copies.
        model.addTableModelListener(e -> writeRows());

        JButton addButton = new JButton("Add");
        addButton.addActionListener(e -> addVariable());
        JButton removeButton = new JButton("Remove");
        removeButton.addActionListener(e -> removeVariable());
        JButton upButton = new JButton("Move Up");
        upButton.addActionListener(e -> moveVariable(-1));
        JButton downButton = new JButton("Move Down");
        downButton.addActionListener(e -> moveVariable(1));

        // The table spans all rows of the first column. The four buttons stack in the second
        // column at a shared width, and the last row grows to take the remaining height.
        setLayout(new MigLayout("insets 0, wrap 2", "[grow, fill][fill]", "[][][][][grow]"));
        add(new JScrollPane(table), "spany, grow, pushy, hmin 150");
        add(addButton, "sg buttons");
        add(removeButton, "sg buttons");
        add(upButton, "sg buttons");
        add(downButton, "sg buttons");
    }

    /**
     * Fills the table from the project; firstTime also clears the selection.
     */
    public void load(boolean firstTime) {
        // Commits a pending edit first so its value is written before the rows are replaced.
        stopEditing();
        rows.clear();
        for (VariableValue variable : frame.getProject().getCompilerVariables().getVariables()) {
            VariableValue copy = new VariableValue(variable.getName(), variable.getValue());
            copy.setDescription(variable.getDescription());
            rows.add(copy);
        }
        model.fireTableDataChanged();
        if (firstTime) {
            table.clearSelection();
        }
    }

    /**
     * Ends an edit in progress; every other change is in the project already.
     */
    public void save() {
        stopEditing();
    }

    private void writeRows() {
        List<VariableValue> variables = frame.getProject().getCompilerVariables().getVariables();
        variables.clear();
        for (VariableValue row : rows) {
            VariableValue copy = new VariableValue(row.getName(), row.getValue());
            copy.setDescription(row.getDescription());
            variables.add(copy);
        }
    }

    /**
     * Ends a cell edit in progress, keeping its value.
     */
    public void stopEditing() {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }

    private void addVariable() {
        stopEditing();
        String name = "variable";
        // Tries "variable", then "variable2", "variable3" and so on. With "variable" and
        // "variable2" taken, the new row is named "variable3".
        for (int i = 2; findRow(name) >= 0; i++) {
            name = "variable" + i;
        }
        rows.add(new VariableValue(name, ""));
        int row = rows.size() - 1;
        model.fireTableRowsInserted(row, row);
        table.setRowSelectionInterval(row, row);
        // Starts editing the name cell right away so the user can rename the placeholder.
        table.editCellAt(row, 0);
        step.modified();
    }

    private void removeVariable() {
        stopEditing();
        int row = table.getSelectedRow();
        if (row >= 0) {
            rows.remove(row);
            model.fireTableRowsDeleted(row, row);
            if (!rows.isEmpty()) {
                // Keeps the selection at the same index, or moves it to the new last row. Removing
                // row 2 of 3 leaves 2 rows and selects row 1.
                int next = Math.min(row, rows.size() - 1);
                table.setRowSelectionInterval(next, next);
            }
            step.modified();
        }
    }

    private void moveVariable(int offset) {
        stopEditing();
        int row = table.getSelectedRow();
        int target = row + offset;
        // Bounds are checked against the size before removal. With 3 rows, moving row 1 down gives
        // target 2; after the removal, add(2, ...) appends the row at the end.
        if (row >= 0 && target >= 0 && target < rows.size()) {
            rows.add(target, rows.remove(row));
            model.fireTableDataChanged();
            table.setRowSelectionInterval(target, target);
            step.modified();
        }
    }

    private int findRow(String name) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private class VariablesModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            VariableValue variable = rows.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return variable.getName();
                case 1:
                    return variable.getValue();
                default:
                    return variable.getDescription();
            }
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            VariableValue variable = rows.get(rowIndex);
            String text = String.valueOf(value);
            // An unchanged value returns early, so committing an edit without changes neither
            // writes to the project nor marks the step modified.
            if (text.equals(getValueAt(rowIndex, columnIndex))) {
                return;
            }
            if (columnIndex == 0) {
                // Only names are trimmed; values and descriptions are stored as typed.
                String name = text.trim();
                // Checks for an empty name first, then the reserved prefix, then a duplicate in
                // any other row. The row's own index is excluded, so " a " can be saved as "a" on
                // the same row.
                String problem = name.isEmpty() ? "The variable name must not be empty."
                        : name.startsWith(SYSTEM_PREFIX) ? "Names starting with \"" + SYSTEM_PREFIX + "\" are reserved for system variables."
                        : findRow(name) >= 0 && findRow(name) != rowIndex ? "A variable named \"" + name + "\" already exists." : null;
                if (problem != null) {
                    DialogUtil.showMessage(VariablesEditor.this, "Compiler Variables", problem, JOptionPane.ERROR_MESSAGE);
                    // Returning before setName keeps the previous name in the cell.
                    return;
                }
                variable.setName(name);
            } else if (columnIndex == 1) {
                variable.setValue(text);
            } else {
                variable.setDescription(text);
            }
            // This event triggers writeRows, which stores the change in the project.
            fireTableCellUpdated(rowIndex, columnIndex);
            step.modified();
        }
    }
}

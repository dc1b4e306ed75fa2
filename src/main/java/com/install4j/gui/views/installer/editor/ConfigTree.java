package com.install4j.gui.views.installer.editor;

import com.install4j.gui.views.installer.configtree.ConfigTreeTable;
import com.jidesoft.grid.EditorContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The config tree of an installer editor. It also hands out one editor context per value type,
 * so property rows of the same type share their editor.
 */
public class ConfigTree extends ConfigTreeTable {
    private final Map<Class<?>, EditorContext> editorContexts = new HashMap<>();

    public EditorContext getEditorContext(Class<?> type) {
        return editorContexts.computeIfAbsent(type, t -> new EditorContext(t.getName()));
    }

    /**
     * Selects the row with the given index; an index outside the table clears the selection.
     */
    public void setSelectedRow(int row) {
        if (row >= 0 && row < getRowCount()) {
            setRowSelectionInterval(row, row);
        } else {
            clearSelection();
        }
    }
}

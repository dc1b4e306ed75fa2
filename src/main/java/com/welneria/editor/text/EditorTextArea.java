package com.welneria.editor.text;

import com.jidesoft.editor.action.InputHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JTextArea;

/**
 * Text area of a TextEditor. Besides the usual text area operations it resolves the input actions
 * registered with InputHandler by name through its action map, so a key binding to such a name
 * runs the action for this text area.
 */
public class EditorTextArea extends JTextArea {

    /**
     * The current selection of the text area.
     */
    public interface SelectionModel {
        boolean hasSelection();
    }

    private final SelectionModel selectionModel = () -> getSelectionStart() != getSelectionEnd();
    private TextEditor editor;

    public EditorTextArea() {
        // Inserted between the component's map and the look and feel's map; the look and feel
        // replaces only the map below it when it is changed.
        ActionMap inputActions = new InputActionMap();
        ActionMap map = getActionMap();
        inputActions.setParent(map.getParent());
        map.setParent(inputActions);
    }

    /**
     * The editor that shows this text area, or null before it is put into one.
     */
    public TextEditor getEditor() {
        return editor;
    }

    void setEditor(TextEditor editor) {
        this.editor = editor;
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    /**
     * Replaces the selection with the text, or inserts it at the caret when nothing is selected.
     */
    public void setSelectedText(String text) {
        replaceSelection(text);
    }

    private class InputActionMap extends ActionMap {
        @Override
        public Action get(Object key) {
            Action action = super.get(key);
            if (action == null && key instanceof String) {
                String name = (String) key;
                ActionListener listener = InputHandler.getAction(name);
                if (listener != null) {
                    return new AbstractAction(name) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // The event names this text area as its source, so the listener
                            // acts on it.
                            listener.actionPerformed(new ActionEvent(EditorTextArea.this, e.getID(), name, e.getWhen(), e.getModifiers()));
                        }
                    };
                }
            }
            return action;
        }
    }
}

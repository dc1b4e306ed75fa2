package com.welneria.editor.text.actions;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Input action shared by all text areas of a type. When invoked, it finds the text area the event
 * came from, asks the subclass for that text area's action and runs it.
 */
public abstract class TextAreaActionFactory<T extends JTextComponent> implements ActionListener {
    private final Class<T> textAreaClass;

    protected TextAreaActionFactory(Class<T> textAreaClass) {
        this.textAreaClass = textAreaClass;
    }

    /**
     * Returns the action for the text area, or null if it has none.
     */
    protected abstract Action createAction(T textComponent);

    @Override
    public void actionPerformed(ActionEvent e) {
        T textArea = findTextArea(e.getSource());
        if (textArea == null) {
            return;
        }
        Action action = createAction(textArea);
        if (action != null && action.isEnabled()) {
            action.actionPerformed(e);
        }
    }

    /**
     * The event source if it is such a text area, else the one containing the source, else the
     * focused one.
     */
    private T findTextArea(Object source) {
        if (textAreaClass.isInstance(source)) {
            return textAreaClass.cast(source);
        }
        if (source instanceof Component) {
            Component ancestor = SwingUtilities.getAncestorOfClass(textAreaClass, (Component) source);
            if (ancestor != null) {
                return textAreaClass.cast(ancestor);
            }
        }
        Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        return textAreaClass.isInstance(focusOwner) ? textAreaClass.cast(focusOwner) : null;
    }
}

package com.welneria.editor.text.actions;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

/**
 * Action bound to one text area. Its action name is the name under which the same action is
 * registered for all text areas with the input handler; menu items and buttons for the action
 * fire that name as their action command.
 */
public abstract class TextAreaAction<T extends JTextComponent> extends AbstractAction {
    private final T textArea;

    protected TextAreaAction(T textArea) {
        this.textArea = textArea;
    }

    public T getTextArea() {
        return textArea;
    }

    protected abstract String getActionName();

    @Override
    public Object getValue(String key) {
        Object value = super.getValue(key);
        if (value == null && ACTION_COMMAND_KEY.equals(key)) {
            return getActionName();
        }
        return value;
    }
}

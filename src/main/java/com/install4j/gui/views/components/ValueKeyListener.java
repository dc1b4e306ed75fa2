package com.install4j.gui.views.components;

import com.install4j.gui.Project;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.text.JTextComponent;

/**
 * Key listener for a settings text field: a key that leaves the field's text, trimmed as it is
 * saved, different from the stored value marks the open project modified.
 */
public abstract class ValueKeyListener extends KeyAdapter {
    private final Project frame;

    protected ValueKeyListener(Project frame) {
        this.frame = frame;
    }

    /**
     * The value the project currently stores for the field.
     */
    public abstract String getStoredValue();

    @Override
    public void keyReleased(KeyEvent e) {
        if (frame.getProject() != null && e.getSource() instanceof JTextComponent
                && !((JTextComponent) e.getSource()).getText().trim().equals(getStoredValue())) {
            frame.getProject().setModified(true);
        }
    }
}

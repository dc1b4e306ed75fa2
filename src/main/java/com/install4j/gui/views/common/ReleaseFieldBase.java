package com.install4j.gui.views.common;

import com.install4j.gui.Project;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.text.JTextComponent;

/**
 * Key listener for a JDK release text field: a key that leaves the field's text (trimmed, as it is
 * saved) different from the stored release marks the project modified.
 */
public abstract class ReleaseFieldBase extends KeyAdapter {
    private final Project project;

    protected ReleaseFieldBase(Project project) {
        this.project = project;
    }

    /**
     * The release as currently stored in the project.
     */
    protected abstract String getRelease();

    @Override
    public void keyReleased(KeyEvent e) {
        if (e.getSource() instanceof JTextComponent && !((JTextComponent)e.getSource()).getText().trim().equals(getRelease())) {
            project.setModified(true);
        }
    }
}

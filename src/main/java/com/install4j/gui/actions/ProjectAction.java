package com.install4j.gui.actions;

import com.install4j.gui.Project;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Builds the open project's media. It is disabled while no project is open and while a build
 * runs.
 */
public class ProjectAction extends AbstractAction {
    private final Project frame;

    public ProjectAction(Project frame) {
        super("Build Project");
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        frame.build();
    }
}

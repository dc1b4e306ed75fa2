package com.install4j.gui.views;

import com.welneria.internal.gui.sidebar.ViewItem;
import com.install4j.config.ProjectConfig;
import com.install4j.gui.Project;
import com.install4j.jdkdownload.ProjectData;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * One of the main window's views. A view shows part of the open project: loadData fills it from
 * the project, applyData writes its edits back. Views are inactive while no project is open.
 */
public abstract class ViewBase extends JPanel implements ViewItem, ViewLike {
    private final Project frame;
    private final String viewName;
    private final String section;
    private ProjectConfig project;
    private boolean active;

    protected ViewBase(Project frame, String viewName, String section) {
        this.frame = frame;
        this.viewName = viewName;
        this.section = section;
    }

    public Project getFrame() {
        return frame;
    }

    /**
     * The project last handed to loadData, or null while none is open.
     */
    public ProjectConfig getProject() {
        return project;
    }

    @Override
    public String getTitle() {
        return viewName;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public String getViewName() {
        return viewName;
    }

    public String getSection() {
        return section;
    }

    /**
     * The part of the view currently shown, for the section bar; null when the view has only one.
     */
    public String getSubsection() {
        return null;
    }

    public void loadData(ProjectData projectData) {
        project = projectData.getProject();
        reload();
    }

    public void applyData(ProjectData projectData) {
    }

    /**
     * Refills the view from the current project.
     */
    public void reload() {
    }

    public void setActive(boolean active) {
        this.active = active;
        setEnabled(active);
    }

    public boolean isActive() {
        return active;
    }
}

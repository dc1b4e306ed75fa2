package com.install4j.jdkdownload;

import com.install4j.config.ProjectConfig;

/**
 * The open project as it is handed to the views: loadData fills a view from it, applyData writes a
 * view's edits back into it.
 */
public class ProjectData {
    private final ProjectConfig project;

    public ProjectData(ProjectConfig project) {
        this.project = project;
    }

    public ProjectConfig getProject() {
        return project;
    }
}

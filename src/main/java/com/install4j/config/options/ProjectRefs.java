/*
 * Keeps the list of project references merged into a project and moves it to and from the project
 * XML. readXml replaces the list with one ProjectRef per child element, each bound to the same
 * owning project. writeXml lets every reference write itself under a fresh wrapper element.
 * loadProjects asks the owning project to load each enabled reference, in list order. getRefs
 * hands out the list itself, so edits made there change what is later written and loaded.
 */
package com.install4j.config.options;

import com.install4j.config.Project;
import com.install4j.config.ProjectConfig;
import com.melmedor.config.ConfigBean;

import org.jdom2.Element;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The projects merged into a project, stored as one "mergedProjects" element.
 */
public class ProjectRefs extends ConfigBean {
    private static final String ELEMENT = "mergedProjects";
    private final ProjectConfig project;
    private final List<ProjectRef> refs = new ArrayList<>();

    public ProjectRefs(ProjectConfig project) {
        super(project);
        this.project = project;
    }

    /**
     * The live list of references, enabled or not.
     */
    public List<ProjectRef> getRefs() {
        return refs;
    }

    /**
     * Loads the enabled referenced projects in order, from the open projects or the project's cache.
     */
    public List<Project> loadProjects() throws IOException {
        List<Project> projects = new ArrayList<>();
        for (ProjectRef ref : refs) {
            if (ref.isEnabled()) {
                // A failure to load any one reference ends the loop with an IOException, and the
                // projects loaded so far are dropped with the local list.
                projects.add(project.loadApplication(ref));
            }
        }
        return projects;
    }

    @Override
    public void writeXml(Element element) {
        Element refsElement = new Element(ELEMENT);
        for (ProjectRef ref : refs) {
            ref.writeXml(refsElement);
        }
        addChildIfNotEmpty(refsElement, element);
    }

    @Override
    public void readXml(Element element) {
        // Cleared first so that reading into an existing bean replaces the list rather than
        // appending to it; a missing wrapper element leaves the list empty.
        refs.clear();
        Element refsElement = element.getChild(ELEMENT);
        if (refsElement != null) {
            for (Element refElement : refsElement.getChildren(ProjectRef.ELEMENT)) {
                ProjectRef ref = new ProjectRef(project);
                ref.readXml(refElement);
                refs.add(ref);
            }
        }
    }

    @Override
    public void replaceFileRoots(File newFile, File oldFile) {
        for (ProjectRef ref : refs) {
            // Both roots are passed on to every reference, enabled or not, and each one handles
            // its own paths.
            ref.replaceFileRoots(newFile, oldFile);
        }
    }
}

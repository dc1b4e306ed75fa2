package com.install4j.config;

import com.install4j.gui.SummaryUtil;
import com.melmedor.config.ConfigBean;

import org.jdom2.Element;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;

/**
 * A section of the installer configuration in the project file. The section's element is kept as
 * read and written back unchanged, so content edited by the installer editors survives loading and
 * saving.
 */
public abstract class InstallerSection extends ConfigBean {
    private final String elementName;
    private final String title;
    private final ProjectConfig project;
    private Element content;

    protected InstallerSection(ProjectConfig project, String elementName, String title) {
        super(project);
        this.project = project;
        this.elementName = elementName;
        this.title = title;
    }

    public ProjectConfig getProject() {
        return project;
    }

    public void read(Element element) {
        readXml(element);
    }

    public void write(Element element) {
        writeXml(element);
    }

    @Override
    public void readXml(Element element) {
        Element child = element.getChild(elementName);
        content = child != null ? child.clone() : null;
    }

    @Override
    public void writeXml(Element element) {
        if (content != null) {
            element.addContent(content.clone());
        }
    }

    public void adjustPaths(File file, File base) {
        replaceFileRoots(file, base);
    }

    /**
     * Prints the number of entries in the section.
     */
    public void printSummary(PrintWriter out, com.install4j.gui.SummaryContext context) {
        SummaryUtil.printTable(out, Collections.singletonList(new String[]{title, String.valueOf(getEntryCount())}));
    }

    /**
     * The number of entries shown in the summary.
     */
    protected int getEntryCount() {
        return content != null ? content.getChildren().size() : 0;
    }
}

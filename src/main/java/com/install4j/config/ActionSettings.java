package com.install4j.config;

import com.install4j.config.beans.BeanConfig;
import com.install4j.gui.GuiContext;
import com.install4j.gui.SummaryContext;

import org.jdom2.Element;
import org.jdom2.JDOMException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.UUID;

/**
 * The actions of the installer configuration. For the application templates file this is the only
 * stored section.
 */
public class ActionSettings extends InstallerSection {
    public ActionSettings(ProjectConfig project) {
        super(project, "actions", "Actions");
    }

    /**
     * Prepares a project that was just created from the template: it gets an application ID of its
     * own unless the template set one.
     */
    public void initializeNew() {
        InstallerSettings settings = getProject().getInstallerSettings();
        if (settings.getApplicationId(false).trim().isEmpty()) {
            settings.setApplicationId(UUID.randomUUID().toString());
        }
    }

    /**
     * Reads this section again from the project's file, for example after the templates file was
     * changed on disk. Without a file or on a read error the section is left as it is.
     */
    public void reload() {
        if (getProject().getFile() == null) {
            return;
        }
        try {
            Element root = getProject().getFormat().load(getProject().getFile()).getRootElement();
            readXml(root);
        } catch (IOException | JDOMException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first bean of this project, or with includeTemplates of the application templates, that
     * matches the criteria; null if none does.
     */
    public BeanConfig findItem(BeanConfig.Criteria criteria, boolean includeTemplates) {
        for (BeanConfig item : getProject().getBeanSettings().getItems()) {
            if (criteria.matches(item)) {
                return item;
            }
        }
        if (includeTemplates && !getProject().isApplicationTemplates()) {
            return ProjectConfig.getTemplates().getActionSettings().findItem(criteria, false);
        }
        return null;
    }

    public void printSummary(PrintWriter out, SummaryContext context, GuiContext guiContext) {
        printSummary(out, context);
    }
}

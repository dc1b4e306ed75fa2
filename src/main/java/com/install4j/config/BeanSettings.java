package com.install4j.config;

import com.install4j.config.beans.ApplicationConfig;
import com.install4j.config.beans.BeanConfig;
import com.install4j.config.beans.ConfigSettings;
import com.install4j.config.beans.ContainerConfig;
import com.install4j.gui.GuiContext;
import com.install4j.gui.SummaryContext;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The beans of the installer configuration: screens, actions, form components and groups.
 */
public class BeanSettings extends InstallerSection {
    public BeanSettings(ProjectConfig project) {
        super(project, "beans", "Beans");
    }

    /**
     * All bean configs of the project's installer applications, parents before their children.
     * Beans taken over from merged projects belong to those projects.
     */
    public List<BeanConfig> getItems() {
        List<BeanConfig> items = new ArrayList<>();
        for (ApplicationConfig application : ConfigSettings.of(getProject()).getApplications()) {
            collect(application, items);
        }
        return items;
    }

    private static void collect(BeanConfig config, List<BeanConfig> items) {
        items.add(config);
        if (config instanceof ContainerConfig) {
            for (BeanConfig child : ((ContainerConfig) config).getBeanConfigs()) {
                collect(child, items);
            }
        }
    }

    public void printSummary(PrintWriter out, SummaryContext context, GuiContext guiContext) {
        printSummary(out, context);
    }
}
